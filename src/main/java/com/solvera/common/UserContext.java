/*
 * Keeps the acting user's id per thread; getUserId returns null on a thread where none was set.
 */
package com.solvera.common;

/** 当前线程的操作用户 */
public class UserContext {

    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

    public static Long getUserId() { return USER_ID.get(); }
    public static void setUserId(Long userId) { USER_ID.set(userId); }
}

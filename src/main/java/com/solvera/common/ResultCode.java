/*
 * Pairs each failure kind with a number and a message; 400, 403 and 404 follow HTTP status
 * numbers, while the 100x codes are specific to this application.
 */
package com.solvera.common;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum ResultCode {

    NOT_FOUND(404, "资源不存在"),
    ITEM_NOT_FOUND(1001, "商品不存在"),
    ORDER_NOT_FOUND(1002, "订单不存在"),
    BAD_REQUEST(400, "请求参数错误"),
    FORBIDDEN(403, "无权操作"),
    MEMBER_ONLY(1003, "仅限会员"),
    POINTS_NOT_ENOUGH(1004, "积分不足"),
    BALANCE_NOT_ENOUGH(1005, "余额不足"),
    AUTH_CODE_ERROR(1006, "授权码错误"),
    OPTIMISTIC_LOCK(1007, "操作冲突，请重试");

    private final int code;
    private final String message;
}

/*
 * Keeps the running ApplicationContext in a static field so code without injection can look up
 * beans. Spring calls setApplicationContext when it creates this component and destroy when the
 * context closes, so lookups work only between those two calls.
 */
package com.solvera.service;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** 供静态方法取 Bean；没有运行中的上下文时返回 null */
@Component
public class SpringContext implements ApplicationContextAware, DisposableBean {

    /**
     * If two contexts start in one JVM, the last to set this wins, and closing either one clears
     * it.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) { context = applicationContext; }

    @Override
    public void destroy() { context = null; }

    /**
     * Returns null instead of throwing when no context is held; with a context, getBean throws if
     * no unique bean of the type exists.
     */
    public static <T> T getBean(Class<T> type) {
        return context == null ? null : context.getBean(type);
    }
}

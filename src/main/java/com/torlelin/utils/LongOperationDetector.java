/*
 * Wraps an object in a dynamic proxy that forwards every call to it unchanged, but first logs a
 * warning with the caller's stack trace when the call runs on the Swing event dispatch thread. The
 * check is on only when the system property, read once at class load, equals "true". Otherwise
 * newInstance hands back the target itself, so callers pay nothing.
 */
package com.torlelin.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class LongOperationDetector<T> implements InvocationHandler {
    private T target;

    private static Logger _log = com.torlelin.logging.Log4jConfig.getLogger(LongOperationDetector.class);

    private static final boolean enabled = "true".equals(System.getProperty("enable.long.opeartion.on.ui.detection", "false"));

    public static <T> T newInstance(T target) {
        if (!enabled) {
            return target;
        }
        // The proxy implements only the interfaces declared directly by the target's own class, so
        // callers must use the result through one of them.
        return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(), target.getClass().getInterfaces(), new LongOperationDetector<T>(target));
    }

    private LongOperationDetector(T target) {
        this.target = target;
    }

    @Override
    @SneakyThrows
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                // The new exception is never thrown; it only carries the current stack into the
                // log.
                _log.warn("Performing service call on EDT", new Exception());
            }

            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the target's own exception;
            // @SneakyThrows lets checked ones pass through without a throws clause.
            throw e.getTargetException();
        }
    }

}

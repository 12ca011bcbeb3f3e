/*
 * Wraps a controller in a JDK dynamic proxy that implements only ControllerInterface and sends
 * calls to a ControllerInvocationHandler built around the original. A failure is logged and
 * rethrown as an unknown-error exception.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerProxyFactory {

    static Logger log = LoggerFactory.getLogger(ControllerProxyFactory.class);

    public static ControllerInterface createProxy(ControllerInterface original) {
        try {
            // The proxy uses the original's class loader; callers get only the interface, so a
            // cast to the concrete controller class fails.
            return (ControllerInterface) Proxy.newProxyInstance(original.getClass().getClassLoader(),
                    new Class[]{ControllerInterface.class}, new ControllerInvocationHandler(original));
        } catch ( Exception e) {
            String description = "Failed to initialize controller dynamic proxy";
            log.error(description, e);
            throw STAppiumException.newUnknownErrorException(description, e);
        }
    }
}

/*
 * Serves as the dynamic proxy handler that forwards each interface call to a wrapped controller by
 * reflection. The constructor indexes the controller class's declared methods by name. invoke
 * notifies ControllerManager before execution, picks the target by name and argument count, calls
 * it, and passes the return value to checkControllerResult, which rejects Map results whose status
 * is not true. Exceptions thrown by the target are unwrapped so callers see the original
 * throwable.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

class ControllerInvocationHandler implements InvocationHandler {

    private ControllerInterface controller;
    /**
     * Maps each name to its candidate methods; built once in the constructor and only read
     * afterwards, with overloads sharing one list.
     */
    private final Map<String, List<Method>> methodsByName;

    ControllerInvocationHandler(ControllerInterface controller) {
        this.controller = controller;
        Method[] declaredMethods = controller.getClass().getDeclaredMethods();
        methodsByName = new ConcurrentHashMap<>();
        // getDeclaredMethods covers only methods declared by the controller's own class, so a name
        // declared only in a superclass has no entry and invoke throws IllegalStateException for
        // it.
        Arrays.stream(declaredMethods).forEach(m -> {
            // singletonList is immutable, so the merge function copies into a new ArrayList: two
            // declared methods named run give [first] and then [first, second].
            methodsByName.merge(m.getName(), Collections.singletonList(m), (l1, l2) -> {
                ArrayList<Method> newList = Lists.newArrayList(l1);
                newList.addAll(l2);
                return newList;
            });
        });
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            CommandLog.log.trace("before method " + method.getName());
            ControllerManager controllerManager = ControllerManager.getInstance();
            Method targetMethod;
            List<String> methodArgs = new ArrayList<>();
            // The proxy passes null args for a no-argument call, which leaves methodArgs empty and
            // the parameter count at zero.
            if (args != null) {
                methodArgs = Arrays.stream(args).map(String::valueOf).collect(Collectors.toList());
            }
            // Arguments reach the manager as String.valueOf text, so a null argument arrives as
            // the string null.
            controllerManager.beforeExecution(controller, controller.getClientID(), method.getName(), methodArgs);
            List<Method> methods = methodsByName.get(method.getName());
            int parameterCount = methodArgs.size();
            if (methods == null) {
                throw new IllegalStateException("Can not find method " + method.getName() + " with " + parameterCount + " arguments");
            }

            // Matching uses only the parameter count, not parameter types; among overloads with
            // equal counts the first one in the list is called.
            targetMethod = methods.stream()
                    .filter(m -> m.getParameterCount() == parameterCount)
                    .findFirst().orElseThrow(() -> new IllegalStateException("Can not find method " + method.getName() + " with " + parameterCount + " arguments"));

            return checkControllerResult(targetMethod, args, targetMethod.invoke(controller, args));
        } catch (InvocationTargetException ex) {
            // Rethrows the exception the controller method itself threw rather than the reflection
            // wrapper.
            throw ex.getTargetException();
        } finally {
            CommandLog.log.trace("after method " + method.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private static Object checkControllerResult(Method method, Object[] args, Object controllerResult) {
        // Only methods declared to return a Map are checked; results of any other return type pass
        // through unchanged.
        if (method == null || !Map.class.isAssignableFrom(method.getReturnType())) {
            return controllerResult;
        }

        final String methodNameAndArgs = method.getName() + " args: " + Arrays.toString(args);
        if (controllerResult == null) {
            throw STAppiumException.newUnknownErrorException("controller result = null, failed to complete: " + methodNameAndArgs);
        }

        if (!Map.class.isAssignableFrom(controllerResult.getClass())) {
            throw STAppiumException.newUnknownErrorException(
                String.format("controller result type is '%s' is not a Map, failed to complete method = '%s'",
                    controllerResult.getClass().getSimpleName(), methodNameAndArgs));
        }

        final Map<String, Object> ecmdResult = (Map<String, Object>) controllerResult;
        final Object statusObj = ecmdResult.get("status");
        // Status is compared as text ignoring case, so Boolean.TRUE or the string TRUE passes,
        // while false, a missing key or any other value throws with the errorMessage entry, or an
        // empty string when that entry is absent.
        if (statusObj == null || !"true".equalsIgnoreCase(statusObj.toString())) {
            final Object ecmdErrorMessage = ecmdResult.getOrDefault("errorMessage", "");
            throw STAppiumException.newUnknownErrorException(
                String.format("status='%s'. Failed to complete internal method: '%s', details: %s",
                    String.valueOf(statusObj), methodNameAndArgs, String.valueOf(ecmdErrorMessage)));
        }

        return controllerResult;
    }
}

/*
 * Produces a JSON array describing the non-public methods declared on a class and its
 * superclasses, stopping before Object; main prints it for ReflectionTarget.
 */
package com.torlelin.device;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class DumpReflectionUtils {
    public static void main(String... args) {
        Class<?> c = ReflectionTarget.class;
        System.out.println(describeMethods(c));
    }

    public static String describeMethods(Class<?> c) {
        JSONArray methodsDescription = new JSONArray();
        Class<?> clazz = c;
        // index runs across every class walked, so entries stay contiguous in one array. Each
        // entry holds mn (name), r (return type name) and p (parameter type names), e.g.
        // {"mn":"load","r":"void","p":["java.lang.String"]}.
        int index = 0;
        // Only the superclass chain is followed, never implemented interfaces.
        while ((clazz != null) && (!clazz.getName().equals("java.lang.Object"))) {
            // getDeclaredMethods has no set order and returns each class's own methods, so an
            // override appears once per declaring class.
            Method[] methods = clazz.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                // skip synthetic and public methods
                if ((method.getName().indexOf("$") >= 0) || ((method.getModifiers() & Modifier.PUBLIC) > 0)) {
                    continue;
                }
                JSONObject mObj = new JSONObject();
                mObj.put("mn", method.getName());
                Class<?> returnType = method.getReturnType();
                mObj.put("r", returnType != null ? returnType.getName() : "void");
                Class<?>[] parameterTypes = method.getParameterTypes();
                JSONArray params = new JSONArray();
                for (int j = 0; j < parameterTypes.length; j++) {
                    params.put(j, parameterTypes[j].getName());
                }
                mObj.put("p", params);
                methodsDescription.put(index++, mObj);
            }
            // getSuperclass returns the raw class, so generic superclasses are walked as well.
            clazz = clazz.getSuperclass();
        }
        return methodsDescription.toString();
    }
}

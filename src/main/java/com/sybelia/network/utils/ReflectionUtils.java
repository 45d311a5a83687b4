/*
 * Looks up a method by name and parameter types, starting at a class and walking up its
 * superclasses, and invokes it through reflection. callMethod relies on findMethod for the lookup
 * and makes the method accessible, so private methods can also be called.
 */
package com.sybelia.network.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具类.
 */
public final class ReflectionUtils {

    // 调用Object对象的方法
    public static Object callMethod(Class<?> cls,String methodName,
                                    Object object, Class<?>[] parameterTypes,
                                    Object[] parameters) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = findMethod(cls, methodName, parameterTypes);
        method.setAccessible(true);
        // Passing a null object works for static methods; exceptions thrown by the target arrive
        // wrapped in InvocationTargetException.
        return method.invoke(object, parameters);
    }

    /**
     * getDeclaredMethod checks only one class, so the loop climbs the superclass chain. It stops
     * before Object, so Object's methods are found only when c is Object itself, and interfaces
     * are never searched. If no class matches, the last NoSuchMethodException is thrown.
     */
    public static Method findMethod(Class<?> c, String methodName,
                                    Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = null;
        NoSuchMethodException lastException = null;
        Class<?> oClass = c;
        do {
            try {
                method = oClass.getDeclaredMethod(methodName, parameterTypes);
                break;
            } catch (NoSuchMethodException ne) {
                lastException = ne;
            }
            oClass = oClass.getSuperclass();
        } while (oClass != Object.class && oClass != null);

        if (null == method) {
            throw lastException;
        }

        return method;
    }

}

package com.pridarix.util;

import java.lang.reflect.Method;

/**
 * Looks up and calls methods that may not exist on every Android version. Neither method throws.
 */
public class Reflect {

    private static final String TAG = Reflect.class.getSimpleName();

    /** The public method, or null when the class has none by that name and parameter types. */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (Exception e) {
            JBLog.d(TAG, "No method " + name + " in " + clazz);
            return null;
        }
    }

    /**
     * Calls method on target (null for a static method). Returns its result, or null when method
     * is null or the call fails; with logErrors set, a failure is logged as a warning.
     */
    public static Object invoke(Object target, boolean logErrors, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            if (logErrors) {
                JBLog.w(TAG, "Calling " + method.getName() + " failed", e);
            }
            return null;
        }
    }
}

package com.pelmeria;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

/**
 * Stand-in for the app's JavaScript runtime, a host that is not rebuilt here. A JavaScript-side
 * object is a plain map from method name to a function of the call's arguments; the host hands
 * one over with bindNext before it constructs the binding that is to forward to it.
 */
public final class Runtime {

    private static Map<String, Function<Object[], Object>> next;
    private static final Map<Object, Map<String, Function<Object[], Object>>> bound = new WeakHashMap<>();

    public static void bindNext(Map<String, Function<Object[], Object>> jsObject) {
        next = jsObject;
    }

    public static void initInstance(Object instance) {
        bound.put(instance, next);
        next = null;
    }

    public static Object callJSMethod(Object instance, String name, Class<?> returnType, Object[] args) {
        return bound.get(instance).get(name).apply(args);
    }
}

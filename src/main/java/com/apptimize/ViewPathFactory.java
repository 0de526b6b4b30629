/*
 * Builds the route elements (ParamMap) that identify windows and views, and makes a path's
 * parameter values immutable. create records a kind and a class name, and adds a context class
 * name and an index only when they are given. prepare and freeze recurse together through nested
 * maps and lists, replacing each one with an unmodifiable copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the parameter maps of view paths.
 */
final class ViewPathFactory {
    // Keys are hidden strings, like the rest of the code's.
    private static final String KEY = "";

    private ViewPathFactory() {
    }

    /** One element of a view's route: its kind, class, the class of its context and its index. */
    static ParamMap create(String kind, Class<?> type, Class<?> context, Integer index) {
        // A fresh map each call, so no two ParamMaps share their values.
        Map<String, Object> values = new HashMap<>();
        values.put(KEY, kind);
        values.put(KEY, type.getName());
        // Context and index are optional: a null leaves its entry out.
        if (context != null) {
            values.put(KEY, context.getName());
        }
        if (index != null) {
            values.put(KEY, index);
        }
        return new ParamMap(values);
    }

    /**
     * Makes the nested maps and lists of a path's parameters unmodifiable, as the path itself is.
     */
    static void prepare(Map<String, Object> values) {
        // Rewrites the given map in place through entry.setValue, so that map must allow setting
        // values even though the nested ones come back unmodifiable.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            entry.setValue(freeze(entry.getValue()));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object freeze(Object value) {
        // Example: a value of {"a": [{"b": 1}]} comes back as an unmodifiable map whose "a" is an
        // unmodifiable list holding an unmodifiable map {"b": 1}; the caller's nested map and list
        // are copied, not changed.
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>((Map<String, Object>) value);
            prepare(map);
            return Collections.unmodifiableMap(map);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(freeze(item));
            }
            return Collections.unmodifiableList(list);
        }
        // Scalars and other objects are kept as they are.
        return value;
    }
}

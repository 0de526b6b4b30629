package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * What a diagnostic event says about a bound call whose result differs between two processes.
 */
class DeferredChange extends HashMap<String, Object> {
    DeferredChange(Object reporter, String name, String method, Object[] arguments, long expected, long actual) {
        put("name", name);
        put("method", method);
        put("arguments", Arrays.toString(arguments));
        put("expected", expected);
        put("actual", actual);
    }
}

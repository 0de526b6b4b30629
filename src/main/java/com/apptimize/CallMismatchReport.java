/*
 * A map of event fields naming a bound call, its arguments as one string, and its expected and
 * actual long results.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * What a diagnostic event says about a bound call whose result differs between two processes.
 */
class CallMismatchReport extends HashMap<String, Object> {
    CallMismatchReport(Object reporter, String name, String method, Object[] arguments, long expected, long actual) {
        put("name", name);
        put("method", method);
        // Arrays.toString gives "null" for a null array and "[]" for an empty one.
        put("arguments", Arrays.toString(arguments));
        put("expected", expected);
        put("actual", actual);
    }
}

/*
 * Writes one local debug line per recorded call: the binding's text, then " <- ", then the
 * method's text.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Debug recorder of the hooked setter calls that reach a view's bindings.
 */
final class HookRecorder {
    private static final String TAG = HookRecorder.class.getSimpleName();

    private HookRecorder() {
    }

    static void record(ViewBinding binding, Method method) {
        ApptimizeLog.debugLocal(TAG, binding + " <- " + method);
    }
}

/*
 * Static helpers that read a dynamic variable's name, type and current value from within the
 * package.
 */
package com.apptimize;

/** Reads a dynamic variable's private state. */
final class VarAccess {
    private VarAccess() {
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static Object value(ApptimizeVar<?> var) {
        return var.value();
    }
}

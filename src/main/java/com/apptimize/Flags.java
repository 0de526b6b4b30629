/*
 * A base class for SDK value suppliers that implement Provider and carry a name for tracing.
 */
package com.apptimize;

/**
 * The base of the SDK's traced value suppliers.
 */
public abstract class Flags<T> implements Provider<T> {
    public static int breakFlag;

    @Override
    public abstract T get();

    public String traceName() {
        // Uses the runtime class name, so each subclass gets its own trace name without overriding
        // this method.
        return getClass().getName();
    }
}

/*
 * Wraps a named, typed value whose reads go through a fetcher that holds the default. Instances
 * come only from the static factories, which route each new variable through VarRegistry.
 */
package com.apptimize;

/**
 * A dynamic variable: a value that the app reads, with a default, and that experiments may set.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    private final Flags<T> fetcher;

    private ApptimizeVar(String name, String type, Flags<T> fetcher) {
        this.name = name;
        this.type = type;
        this.fetcher = fetcher;
    }

    /** Declares a double variable; declaring one name and type twice gives the same variable. */
    public static ApptimizeVar<Double> createDouble(String name, double defaultValue) {
        // Returns whatever VarRegistry.register hands back, so callers must keep the returned
        // instance, which may not be the object built here.
        return VarRegistry.register(new ApptimizeVar<Double>(name, "double",
                new DoubleVariableFetcher(defaultValue, name, null)));
    }

    /** The variable's value in the current state, else its default. */
    public T value() {
        return fetcher.get();
    }
}

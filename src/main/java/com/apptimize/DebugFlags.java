/*
 * The base Runnable of SDK tasks, with static switches shared across the SDK; describeForTrace
 * gives the concrete class's full name unless a task overrides it.
 */
package com.apptimize;

/**
 * The base of the SDK's tasks: a Runnable that describes itself for tracing.
 */
public abstract class DebugFlags implements Runnable {
    public static boolean enabled;
    public static boolean flag;
    public static boolean controlFlag;
    public static boolean countFlag;
    public static boolean debugMode;

    @Override
    public abstract void run();

    public String describeForTrace() {
        return getClass().getName();
    }
}

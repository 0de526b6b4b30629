/*
 * Adapts a DebugFlags task into a plain Runnable; running it goes through ThreadHelper.runOn with
 * AppEnvironment.logTag.
 */
package com.apptimize;

/**
 * Runs a posted task under the environment's log tag.
 */
class CallbackRunnable implements Runnable {
    private final DebugFlags task;

    CallbackRunnable(DebugFlags task) {
        this.task = task;
    }

    @Override
    public void run() {
        ThreadHelper.runOn(AppEnvironment.logTag, task);
    }
}

/*
 * Wraps another DebugFlags task and, when run, runs it on the calling thread with nothing added.
 */
package com.apptimize;

/**
 * A task that the dispatcher runs as its own.
 */
class ScheduledRunnable extends DebugFlags {
    private final DebugFlags runnable;

    ScheduledRunnable(ActivityDispatcher dispatcher, DebugFlags runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}

/*
 * A task that, when run, calls drainQueue on the EventQueueRunner it was built with.
 */
package com.apptimize;

/** Drains the runner's queue of metadata requests. */
class DrainTask extends DebugFlags {
    private final EventQueueRunner runner;

    DrainTask(EventQueueRunner runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        runner.drainQueue();
    }
}

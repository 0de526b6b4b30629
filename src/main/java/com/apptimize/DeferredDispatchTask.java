/*
 * Wraps a DeferredRunnable so that running it hands its task to that runnable's own dispatcher
 * through runGuarded, instead of running the task directly.
 */
package com.apptimize;

/**
 * Runs a task that was posted to a view as the dispatcher's own.
 */
class DeferredDispatchTask extends DebugFlags {
    private final DeferredRunnable deferred;

    DeferredDispatchTask(DeferredRunnable deferred) {
        this.deferred = deferred;
    }

    @Override
    public void run() {
        deferred.dispatcher.runGuarded(deferred.task);
    }
}

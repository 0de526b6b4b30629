/*
 * Wraps every task in a RunnableWrapper tied to this dispatcher before it submits the task to the
 * single executor.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * Submits the SDK's tasks to one executor.
 */
class Dispatcher {
    final ExecutorService executor;

    Dispatcher(ExecutorService executor) {
        this.executor = executor;
    }

    void submit(DebugFlags task) {
        executor.submit(new RunnableWrapper(this, task));
    }

    boolean hasWorkerThread() {
        // Treats the executor as usable until it has been shut down; this does not check whether a
        // worker thread is actually running.
        return !executor.isShutdown();
    }

    /** With the thread checks on, work that must run on a worker fails on the main thread. */
    void checkWorkerThread() {
        if (DebugSwitches.threadChecksEnabled && AppEnvironment.isMainThread()) {
            throw new IllegalStateException("worker task on the main thread");
        }
    }
}

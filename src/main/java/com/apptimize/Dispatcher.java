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
}

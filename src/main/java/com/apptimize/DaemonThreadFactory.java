/*
 * Creates threads named with ExecutorHolder.tag and marked as daemon, so idle pool threads never
 * keep the process alive.
 */
package com.apptimize;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the daemon threads of the shared thread pool.
 */
class DaemonThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, ExecutorHolder.tag);
        thread.setDaemon(true);
        return thread;
    }
}

/*
 * Wraps task execution so that any Throwable is logged under the caller's tag instead of
 * propagating; the other helpers route through runOn.
 */
package com.apptimize;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's tasks so that a failure is logged under the caller's tag and goes no further.
 */
public final class ThreadHelper {

    private ThreadHelper() {
    }

    public static void runOn(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            // Catching Throwable, Errors included, lets the calling thread keep running after any
            // task failure.
            ApptimizeLog.errorForced(tag, t.toString(), t);
        }
    }

    public static void runOnExecutor(Object executor, Runnable task, String tag) {
        runOn(tag, task);
    }

    public static void executeNamed(String tag, Runnable task, String name) {
        Thread thread = Thread.currentThread();
        String previous = thread.getName();
        // Renames the current thread for the task's duration; the finally block restores the
        // previous name even if the task or the logging throws.
        thread.setName(name);
        try {
            runOn(tag, task);
        } finally {
            thread.setName(previous);
        }
    }

    public static ThreadPoolExecutor newThreadPool(String tag, Object unused, DaemonThreadFactory factory) {
        // No core threads and a SynchronousQueue: each task goes to an idle thread or to a new
        // one, with no upper bound, and idle threads end after 60 seconds.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), factory);
    }
}

/*
 * Holds executors shared across the process, created once when the class loads: a single-thread
 * scheduler, a single-thread executor and a thread pool.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorHolder
{
    public static final String tag;
    public static final ScheduledExecutorService scheduler;
    public static final ExecutorService executor;
    public static final ThreadPoolExecutor threadPool;
    
    static {
        tag = ExecutorHolder.class.getSimpleName();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        executor = Executors.newSingleThreadExecutor();
        // The pool gets this class's simple name as its tag and threads from a
        // DaemonThreadFactory.
        threadPool = ThreadHelper.newThreadPool( ExecutorHolder.tag, null, new DaemonThreadFactory() );
    }
}

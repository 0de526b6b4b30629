/*
 * Per-thread tracing record holding the thread's name and id, a fixed-size frame array, and
 * counters for depth, suppression and references.
 */
package com.apptimize;

/**
 * A thread's trace state: its traced call stack and how deep it is.
 */
class ThreadTraceState {
    final String threadName;
    final long threadId;
    /**
     * Sized once from MethodTracer.maxDepth; there is no frame slot beyond that depth.
     */
    final TraceFrame[] frames = new TraceFrame[MethodTracer.maxDepth];
    int depth;
    int suppressDepth;
    int refCount;

    ThreadTraceState(MethodTracer tracer, Long threadId, String threadName) {
        this.threadId = threadId;
        this.threadName = threadName;
    }
}

/*
 * Mutable frame holding an event type, a description and a start time in nanoseconds.
 */
package com.apptimize;

/**
 * One level of a thread's traced call stack.
 */
class TraceFrame {
    TraceEventType eventType;
    String description;
    long startNanos;

    TraceFrame(MethodTracer tracer, AccessTag access) {
    }
}

/*
 * Kinds of trace event that a TraceFrame can record.
 */
package com.apptimize;

enum TraceEventType {
    ENTER, EXIT, THROW, VALUE, RETURN
}

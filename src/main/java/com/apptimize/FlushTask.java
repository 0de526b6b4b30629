/*
 * Flushes the tracer's trace and debug writers in turn, skipping any that is null, each inside a
 * lock on that writer so the flush is serialised with other code synchronizing on the same object,
 * then clears the tracer's flushScheduled flag.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Writer;

/**
 * Flushes the method tracer's files.
 */
class FlushTask extends DebugFlags {
    private final MethodTracer tracer;

    FlushTask(MethodTracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public void run() {
        for (Writer writer : new Writer[] {tracer.traceWriter, tracer.debugWriter}) {
            if (writer != null) {
                synchronized (writer) {
                    try {
                        writer.flush();
                    } catch (IOException e) {
                        // A failed flush is only logged, so the other writer is still flushed and
                        // the flag is still cleared.
                        ApptimizeLog.errorForced(MethodTracer.tag, e.toString(), e);
                    }
                }
            }
        }
        tracer.flushScheduled = false;
    }
}

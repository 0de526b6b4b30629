package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered map that drops its eldest entry once it holds more than
 * MethodTracer.bufferLimit entries, but only when that entry's refCount is zero.
 */
class EvictingMap extends LinkedHashMap<Long, ThreadTraceState> {

    final MethodTracer tracer;

    EvictingMap(MethodTracer tracer) {
        super(50, 0.5f, true);
        this.tracer = tracer;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, ThreadTraceState> eldest) {
        return size() > MethodTracer.bufferLimit && eldest.getValue().refCount == 0;
    }

}

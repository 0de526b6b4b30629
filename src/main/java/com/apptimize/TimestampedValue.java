/*
 * Base class that fixes a reading's timestamp and aux number at construction, for subclasses such
 * as StringValue.
 */
package com.apptimize;

/**
 * A value taken at a time.
 */
public abstract class TimestampedValue {
    private final long timestamp;
    private final double aux;

    protected TimestampedValue(long timestamp, double aux) {
        this.timestamp = timestamp;
        this.aux = aux;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

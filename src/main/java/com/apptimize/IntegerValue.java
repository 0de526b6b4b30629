/*
 * Adds a possibly null Integer to the timestamp and extra double that TimestampedValue keeps.
 */
package com.apptimize;

/**
 * A tracked event's integer value, taken at a time.
 */
public class IntegerValue extends TimestampedValue {
    private final Integer value;

    public IntegerValue(long timestamp, double aux, Integer value) {
        super(timestamp, aux);
        this.value = value;
    }

    public Integer getInteger() {
        return value;
    }
}

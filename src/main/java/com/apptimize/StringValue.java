/*
 * Stores a string reading alongside the timestamp and aux value that TimestampedValue keeps.
 */
package com.apptimize;

/**
 * A tracked event's string value, taken at a time.
 */
public class StringValue extends TimestampedValue {
    private final String value;

    public StringValue(long timestamp, double aux, String value) {
        super(timestamp, aux);
        this.value = value;
    }

    public String getString() {
        return value;
    }
}

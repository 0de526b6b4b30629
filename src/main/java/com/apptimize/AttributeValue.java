/*
 * Pairs a boolean attribute with the timestamp and auxiliary number kept by TimestampedValue.
 */
package com.apptimize;

/**
 * A tracked event's boolean attribute, taken at a time.
 */
public class AttributeValue extends TimestampedValue {
    private final boolean attribute;

    public AttributeValue(long timestamp, double aux, boolean attribute) {
        super(timestamp, aux);
        this.attribute = attribute;
    }

    public boolean getAttribute() {
        return attribute;
    }
}

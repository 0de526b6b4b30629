/*
 * Wraps one object and delegates equality and hash code to it, so holders compare equal exactly
 * when their values do; the AccessTag argument is not kept.
 */
package com.apptimize;

public class ValueHolder {

    private Object value;

    private ValueHolder(Object value) {
        this.value = value;
    }

    ValueHolder(Object value, AccessTag access) {
        this(value);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ValueHolder)
                && value.equals(((ValueHolder) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

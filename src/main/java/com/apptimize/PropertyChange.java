/*
 * An immutable name and value pair; the value is any Object, null included.
 */
package com.apptimize;

/**
 * A change item that sets one property, by its name, of the views its event applies to.
 */
class PropertyChange extends ChangeItem {
    private final String name;
    private final Object value;

    PropertyChange(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }
}

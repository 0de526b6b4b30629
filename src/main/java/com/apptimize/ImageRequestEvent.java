/*
 * Holds a change item's name, type and value, all fixed at construction.
 */
package com.apptimize;

/**
 * A change item whose value names an image: {@link ImageLoader} loads that image before the change is applied.
 */
public class ImageRequestEvent extends ChangeItem {
    private final String name;
    private final String type;
    private final Object value;

    public ImageRequestEvent(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    // A property's value may not be readable; ImageLoader handles PropertyException.
    public Object getValue() throws PropertyException {
        // Returns the stored value as given; the declared exception is never thrown here, but
        // callers must still handle it.
        return value;
    }
}

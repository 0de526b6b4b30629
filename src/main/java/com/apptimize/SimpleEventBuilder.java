/*
 * A public concrete SimpleBuilder whose public self() returns this, so setters chain with this
 * type.
 */
package com.apptimize;

public class SimpleEventBuilder extends SimpleBuilder<SimpleEventBuilder> {
    @Override
    public SimpleEventBuilder self() {
        return this;
    }

    protected SimpleEventBuilder(EventType eventType) {
        super(eventType);
    }
}

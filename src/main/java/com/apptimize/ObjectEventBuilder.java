/*
 * A concrete EventBuilder whose self() returns this, so setter chains keep the ObjectEventBuilder
 * type.
 */
package com.apptimize;

class ObjectEventBuilder extends EventBuilder<ObjectEventBuilder> {
    @Override
    protected ObjectEventBuilder self() {
        return this;
    }

    protected ObjectEventBuilder(EventType eventType) {
        super(eventType);
    }
}

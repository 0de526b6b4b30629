/*
 * A concrete RangeEventBuilder whose self() returns this, for typed setter chains.
 */
package com.apptimize;

class ScopedBuilder extends RangeEventBuilder<ScopedBuilder> {
    @Override
    protected ScopedBuilder self() {
        return this;
    }

    protected ScopedBuilder(EventType eventType) {
        super(eventType);
    }
}

/*
 * A concrete ConfigEvent whose self() returns this, so chained setters keep the ConfigEventBuilder
 * type.
 */
package com.apptimize;

class ConfigEventBuilder extends ConfigEvent<ConfigEventBuilder> {
    @Override
    protected ConfigEventBuilder self() {
        return this;
    }

    protected ConfigEventBuilder(EventType eventType) {
        super(eventType);
    }
}

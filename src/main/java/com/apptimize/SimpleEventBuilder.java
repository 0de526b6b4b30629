package com.apptimize;

public class SimpleEventBuilder extends BaseEventBuilder<SimpleEventBuilder> {
    @Override
    public SimpleEventBuilder self() {
        return this;
    }

    protected SimpleEventBuilder(EventType eventType) {
        super(eventType);
    }
}

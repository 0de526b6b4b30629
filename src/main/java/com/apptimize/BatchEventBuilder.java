package com.apptimize;

/**
 * Fixes the builder's self type so that chained BatchBuilder calls return BatchEventBuilder.
 */
class BatchEventBuilder extends BatchBuilder<BatchEventBuilder> {
    @Override
    protected BatchEventBuilder self() {
        return this;
    }

    protected BatchEventBuilder(EventType eventType) {
        super(eventType);
    }
}

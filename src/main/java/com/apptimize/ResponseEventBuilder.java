/*
 * Closes the self-type: self returns this, so chained setters return ResponseEventBuilder.
 */
package com.apptimize;

class ResponseEventBuilder extends ResponseEvent<ResponseEventBuilder> {
    @Override
    protected ResponseEventBuilder self() {
        return this;
    }

    protected ResponseEventBuilder(EventType eventType) {
        super(eventType);
    }
}

/*
 * A concrete SessionEvent whose self() returns this, so chained setters keep the
 * SessionEventBuilder type.
 */
package com.apptimize;

class SessionEventBuilder extends SessionEvent<SessionEventBuilder> {
    @Override
    protected SessionEventBuilder self() {
        return this;
    }

    protected SessionEventBuilder(EventType eventType) {
        super(eventType);
    }
}

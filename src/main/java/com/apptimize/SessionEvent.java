/*
 * A fluent builder holding the id of the previous session. build() passes the builder to a
 * SessionTransitionRecord constructor, and getPreviousSessionId reads that id back, null when it
 * was never set.
 */
package com.apptimize;

public abstract class SessionEvent<T extends SessionEvent<T>> extends EntryBuilder<T, SessionTransitionRecord> {
    private String previousSessionId;

    public T setPreviousSessionId(String previousSessionId) {
        this.previousSessionId = previousSessionId;
        return self();
    }

    public SessionEvent(EventType eventType) {
        super(eventType);
    }

    @Override
    public SessionTransitionRecord build() {
        return new SessionTransitionRecord(this);
    }

    static String getPreviousSessionId(SessionEvent builder) {
        return builder.previousSessionId;
    }
}

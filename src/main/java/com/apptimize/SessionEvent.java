package com.apptimize;

public abstract class SessionEvent<T extends SessionEvent<T>> extends EntryBuilder<T, SessionEventFactory> {
    private String previousSessionId;

    public T setPreviousSessionId(String previousSessionId) {
        this.previousSessionId = previousSessionId;
        return self();
    }

    public SessionEvent(EventType eventType) {
        super(eventType);
    }

    @Override
    public SessionEventFactory build() {
        return new SessionEventFactory(this);
    }

    static String getPreviousSessionId(SessionEvent builder) {
        return builder.previousSessionId;
    }
}

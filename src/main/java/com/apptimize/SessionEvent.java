package com.apptimize;

public abstract class SessionEvent<T extends SessionEvent<T>> extends EntryBuilder<T, SessionEventFactory> {
    private String name;

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public SessionEvent(EventType eventType) {
        super(eventType);
    }

    @Override
    public SessionEventFactory build() {
        return new SessionEventFactory(this);
    }

    static String getName(SessionEvent builder) {
        return builder.name;
    }
}

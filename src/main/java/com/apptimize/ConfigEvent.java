/*
 * A fluent builder holding a new session id. build() hands the builder itself to a
 * NewSessionRecord constructor, and getNewSessionId reads the id, which is null if it was never
 * set.
 */
package com.apptimize;

public abstract class ConfigEvent<T extends ConfigEvent<T>> extends EntryBuilder<T, NewSessionRecord> {
    private String newSessionId;

    public T setNewSessionId(String newSessionId) {
        this.newSessionId = newSessionId;
        return self();
    }

    public ConfigEvent(EventType eventType) {
        super(eventType);
    }

    @Override
    public NewSessionRecord build() {
        return new NewSessionRecord(this);
    }

    static String getNewSessionId(ConfigEvent builder) {
        return builder.newSessionId;
    }
}

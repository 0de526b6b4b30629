/*
 * Base of fluent builders for event-log records: each setter stores a field and returns self(), so
 * chained calls keep the subclass type. The type is fixed at construction, and the other fields
 * stay zero or null until they are set.
 */
package com.apptimize;

import java.util.Map;

/**
 * The builder of a record of the event log: the fields that every record has. The SDK fills them
 * (SdkManager.populate, then the recorder's session id, timestamp and sequence number) and
 * build() makes the record.
 */
public abstract class EntryBuilder<T extends EntryBuilder<T, E>, E extends EventLogRecord> {
    final EventType type;
    String sessionId;
    long sequence;
    long timestamp;
    long systemTime;
    Map<String, Object> attributes;
    Object metadata;

    public EntryBuilder(EventType type) {
        this.type = type;
    }

    /**
     * Subclasses return this, which keeps chained setters typed as the subclass without any cast.
     */
    protected abstract T self();

    public abstract E build();

    /** The key of the SDK's own event that the record is, or null. */
    public EventKind getKey() {
        // Subclasses that stand for one of the SDK's own events override this; the base always
        // gives null.
        return null;
    }

    public EventType getType() {
        return type;
    }

    public T setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return self();
    }

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public long getSystemTime() {
        return systemTime;
    }

    public T setSystemTime(long systemTime) {
        this.systemTime = systemTime;
        return self();
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public T setMetadata(Object metadata) {
        this.metadata = metadata;
        return self();
    }
}

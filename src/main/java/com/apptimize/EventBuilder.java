/*
 * A fluent builder for an event's name, EventKind key and property map, which build() passes as a
 * whole to an ObjectEventLog constructor. The setters store the reference they are given and
 * return self(). getKey overrides the base accessor with the stored kind, and the static readers
 * return each field, or null when it is unset.
 */
package com.apptimize;

import java.util.Map;

public abstract class EventBuilder<T extends EventBuilder<T>> extends EntryBuilder<T, ObjectEventLog> {
    private EventKind key;
    private String name;
    private Map<String, Object> properties;

    public EventBuilder(EventType eventType) {
        super(eventType);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setKey(EventKind key) {
        this.key = key;
        return self();
    }

    public T setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return self();
    }

    @Override
    public ObjectEventLog build() {
        return new ObjectEventLog(this);
    }

    @Override
    public EventKind getKey() {
        return this.key;
    }

    static String getName(EventBuilder builder) {
        return builder.name;
    }

    static EventKind getEventKey(EventBuilder builder) {
        return builder.key;
    }

    static Map getProperties(EventBuilder builder) {
        return builder.properties;
    }
}

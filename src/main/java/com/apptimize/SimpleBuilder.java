/*
 * A builder with no fields of its own; build() just passes the builder to a SimpleEventLog
 * constructor.
 */
package com.apptimize;

public abstract class SimpleBuilder<T extends SimpleBuilder<T>> extends EntryBuilder<T, SimpleEventLog> {
    public SimpleBuilder(EventType eventType) {
        super(eventType);
    }

    @Override
    public SimpleEventLog build() {
        return new SimpleEventLog(this);
    }
}

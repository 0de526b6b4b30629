/*
 * A fluent builder that collects a count, a set of ids and a list of ExperimentInfo entries, then
 * passes itself to a LimitEventLog constructor in build(). Each setter stores its argument and
 * returns self() cast to T, so a chain of calls keeps the subclass type.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class BatchBuilder<T extends BatchBuilder<T>> extends EntryBuilder<T, LimitEventLog> {
    private int count;
    private List<ExperimentInfo> entries;
    private Set<Long> ids;

    public BatchBuilder(EventType eventType) {
        super(eventType);
    }

    public T setCount(int count) {
        this.count = count;
        return (T) self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return (T) self();
    }

    public T setEntries(List<ExperimentInfo> entries) {
        this.entries = entries;
        return (T) self();
    }

    @Override
    public LimitEventLog build() {
        return new LimitEventLog(this);
    }

    /**
     * These static readers take a builder and return its private fields. A field that was never
     * set reads as 0 or null.
     */
    static int getCount(BatchBuilder builder) {
        return builder.count;
    }

    static Set getIds(BatchBuilder builder) {
        return builder.ids;
    }

    static List getEntries(BatchBuilder builder) {
        return builder.entries;
    }
}

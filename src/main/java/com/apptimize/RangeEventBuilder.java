/*
 * A fluent builder for a start value and an end value, which build() passes to a RangeEventLog
 * constructor. Both values are 0 until they are set, and the setters store them as given, in any
 * order.
 */
package com.apptimize;

public abstract class RangeEventBuilder<T extends RangeEventBuilder<T>> extends EntryBuilder<T, RangeEventLog> {
    private long end;
    private long start;

    public T setStart(long start) {
        this.start = start;
        return self();
    }

    public T setEnd(long end) {
        this.end = end;
        return self();
    }

    public RangeEventBuilder(EventType eventType) {
        super(eventType);
    }

    @Override
    public RangeEventLog build() {
        return new RangeEventLog(this);
    }

    static long getStart(RangeEventBuilder builder) {
        return builder.start;
    }

    static long getEnd(RangeEventBuilder builder) {
        return builder.end;
    }
}

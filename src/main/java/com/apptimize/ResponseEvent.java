/*
 * A fluent builder whose setters return self(), so a chain keeps the subclass type, for example
 * new ResponseEventBuilder(type).setServerTime(t).setFirstSequence(1).setLastSequence(5).build().
 * build makes a BatchResponseRecord, which reads the private fields through the static accessors.
 */
package com.apptimize;

/**
 * The builder of the record of a batch that the results server took: the server's time and the
 * first and last sequence number of the batch.
 */
public abstract class ResponseEvent<T extends ResponseEvent<T>> extends EntryBuilder<T, BatchResponseRecord> {
    /**
     * Fields never set stay at 0.
     */
    private long serverTime;
    private long firstSequence;
    private long lastSequence;

    public ResponseEvent(EventType eventType) {
        super(eventType);
    }

    public T setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    public T setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return self();
    }

    public T setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return self();
    }

    @Override
    public BatchResponseRecord build() {
        return new BatchResponseRecord(this);
    }

    /**
     * Static package-level accessors let the record read the values without the builder exposing
     * public getters.
     */
    static long getServerTime(ResponseEvent<?> builder) {
        return builder.serverTime;
    }

    static long getFirstSequence(ResponseEvent<?> builder) {
        return builder.firstSequence;
    }

    static long getLastSequence(ResponseEvent<?> builder) {
        return builder.lastSequence;
    }
}

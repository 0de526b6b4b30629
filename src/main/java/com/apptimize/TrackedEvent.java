/*
 * Immutable triple of event name, timestamped value and session metrics accumulator; all fields
 * are public and final, so holders read them directly.
 */
package com.apptimize;

/**
 * A tracked event: its name, its value taken at a time and the metrics of its session.
 * EventConverter turns it into a variant record paired with those metrics.
 */
public class TrackedEvent {
    public final String name;
    public final TimestampedValue value;
    public final MetricsAccumulator session;

    public TrackedEvent(String name, TimestampedValue value, MetricsAccumulator session) {
        this.name = name;
        this.value = value;
        this.session = session;
    }
}

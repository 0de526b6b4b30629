/*
 * A fluent builder for a delay and an ExperimentInfo. build() turns it into an ExperimentEventLog
 * by handing the builder itself to that constructor.
 */
package com.apptimize;

public abstract class ExperimentBuilder<T extends ExperimentBuilder<T>> extends EntryBuilder<T, ExperimentEventLog> {
    /**
     * The delay stays 0 until setDelay is called, so getDelay returns 0 for a builder that never
     * set it.
     */
    private long delay;
    private ExperimentInfo experiment;

    public T setDelay(long delay) {
        this.delay = delay;
        return self();
    }

    public T setExperiment(ExperimentInfo experiment) {
        this.experiment = experiment;
        return self();
    }

    public ExperimentBuilder(EventType eventType) {
        super(eventType);
    }

    @Override
    public ExperimentEventLog build() {
        return new ExperimentEventLog(this);
    }

    static long getDelay(ExperimentBuilder builder) {
        return builder.delay;
    }

    static ExperimentInfo getExperiment(ExperimentBuilder builder) {
        return builder.experiment;
    }
}

/*
 * A concrete ExperimentBuilder whose self() returns this, so setter chains keep the
 * ExperimentEventBuilder type.
 */
package com.apptimize;

class ExperimentEventBuilder extends ExperimentBuilder<ExperimentEventBuilder> {
    @Override
    protected ExperimentEventBuilder self() {
        return this;
    }

    protected ExperimentEventBuilder(EventType eventType) {
        super(eventType);
    }
}

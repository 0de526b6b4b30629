package com.apptimize;

import java.util.List;

/**
 * A tracked event's experiments (their groups of visual-change rules), taken at a time.
 */
public class ExperimentValue extends TimestampedValue {
    private final List<ExperimentConfig4> experiments;

    public ExperimentValue(long timestamp, double aux, List<ExperimentConfig4> experiments) {
        super(timestamp, aux);
        this.experiments = experiments;
    }

    public List<ExperimentConfig4> getExperiments() {
        return experiments;
    }
}

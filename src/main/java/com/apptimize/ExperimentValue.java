/*
 * Pairs a timestamp and an auxiliary number, kept by TimestampedValue, with the targeted
 * experiment values seen at that time.
 */
package com.apptimize;

import java.util.List;

/**
 * A tracked event's experiments (their groups of visual-change rules), taken at a time.
 */
public class ExperimentValue extends TimestampedValue {
    private final List<TargetedExperimentValue> experiments;

    public ExperimentValue(long timestamp, double aux, List<TargetedExperimentValue> experiments) {
        super(timestamp, aux);
        this.experiments = experiments;
    }

    public List<TargetedExperimentValue> getExperiments() {
        return experiments;
    }
}

/*
 * The transform returns its input, so this StateStack holds the experiment records themselves.
 */
package com.apptimize;

/**
 * Passes each record through unchanged.
 */
class CurrentExperimentStack extends StateStack<ExperimentRecord, ExperimentRecord> {

    public CurrentExperimentStack() {
        super(ExperimentRecord.class, null);
    }

    @Override
    protected ExperimentRecord transform(ExperimentRecord value) {
        return value;
    }

}

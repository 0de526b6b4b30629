/*
 * Adds a delay, taken from its ExperimentBuilder, to the common fields of an event log record.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of an experiment after a delay.
 */
class ExperimentEventLog extends EventLogRecord {
    private final long delay;

    protected ExperimentEventLog(ExperimentBuilder<?> builder) {
        super(builder);
        this.delay = ExperimentBuilder.getDelay(builder);
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        // Written after the common fields, under its own key.
        json.put("delay", delay);
    }
}

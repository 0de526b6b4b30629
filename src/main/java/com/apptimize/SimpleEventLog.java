/*
 * An EventLogRecord whose writeJson hook adds nothing beyond what the base record writes.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A record that holds only the fields that every record has.
 */
class SimpleEventLog extends EventLogRecord {
    protected SimpleEventLog(SimpleBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeJson(JSONObject json) {
    }
}

/*
 * An EventLogRecord of type LIMIT whose count and id set are copied out of the builder at
 * construction; writeJson adds the count and, when present, the ids as an array.
 */
package com.apptimize;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record that the log is full: how many records were waiting when it filled up.
 */
class LimitEventLog extends EventLogRecord {
    private final int count;
    private final Set<Long> ids;

    static BatchBuilder<?> create() {
        return new BatchEventBuilder(EventType.LIMIT);
    }

    protected LimitEventLog(BatchBuilder<?> builder) {
        super(builder);
        this.count = BatchBuilder.getCount(builder);
        this.ids = BatchBuilder.getIds(builder);
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        json.put("count", count);
        // The ids key is left out entirely when the builder gave no id set.
        if (ids != null) {
            json.put("ids", new JSONArray(ids));
        }
    }
}

/*
 * Records a batch accepted by the results server. The builder supplies the server time and the
 * sequence range, and writeJson stores them as three JSON fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of a batch that the results server took.
 */
class BatchResponseRecord extends EventLogRecord {
    private final long serverTime;
    private final long firstSequence;
    private final long lastSequence;

    static ResponseEvent<?> create() {
        // The new builder is tagged with the BATCH_RESPONSE event type.
        return new ResponseEventBuilder(EventType.BATCH_RESPONSE);
    }

    protected BatchResponseRecord(ResponseEvent<?> builder) {
        super(builder);
        // All three values are read from the builder once, at construction, and stay fixed
        // afterwards.
        this.serverTime = ResponseEvent.getServerTime(builder);
        this.firstSequence = ResponseEvent.getFirstSequence(builder);
        this.lastSequence = ResponseEvent.getLastSequence(builder);
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        json.put("serverTime", serverTime);
        json.put("firstSequence", firstSequence);
        json.put("lastSequence", lastSequence);
    }
}

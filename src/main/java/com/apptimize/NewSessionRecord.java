/*
 * Builds a NEW_SESSION event through create, copies the new session id out of that builder, and
 * writes it under "newSessionId".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of a new session id.
 */
class NewSessionRecord extends EventLogRecord {
    private final String newSessionId;

    static ConfigEvent<?> create() {
        return new ConfigEventBuilder(EventType.NEW_SESSION);
    }

    protected NewSessionRecord(ConfigEvent<?> builder) {
        super(builder);
        this.newSessionId = ConfigEvent.getNewSessionId(builder);
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        json.put("newSessionId", newSessionId);
    }
}

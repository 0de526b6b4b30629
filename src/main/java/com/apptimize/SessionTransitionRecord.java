/*
 * Carries the previous session id from its SessionEventBuilder into the record, and adds it under
 * previousSessionId when the record is written as JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of a change of session: the id that the session had before.
 */
class SessionTransitionRecord extends EventLogRecord {
    private final String previousSessionId;

    static SessionEvent<?> create() {
        return new SessionEventBuilder(EventType.SESSION_TRANSITION);
    }

    protected SessionTransitionRecord(SessionEvent<?> builder) {
        super(builder);
        this.previousSessionId = SessionEvent.getPreviousSessionId(builder);
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        // org.json's put removes the key when given null, so a record with no previous id omits
        // the field.
        json.put("previousSessionId", previousSessionId);
    }
}

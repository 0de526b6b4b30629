/*
 * Builds the stored and uploaded JSON of one event log record from the fields that an EntryBuilder
 * collected. The common fields are written first, and then the subclass adds its own through
 * writeJson. The static read helpers pull the same common fields back out of a stored record's
 * JSON, so the field names here must match on both sides.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of the event log as it is stored and uploaded: the fields that every record has, then
 * what its kind adds (writeJson). Its sequence number is also its id in the store.
 */
abstract class EventLogRecord {
    static int flowState;

    private static final String TYPE = "type";
    private static final String SESSION = "session";
    private static final String SEQUENCE = "sequence";
    private static final String TIMESTAMP = "timestamp";
    private static final String SYSTEM_TIME = "systemTime";
    private static final String ATTRIBUTES = "attributes";

    final long id;
    private final EventType type;
    private final String sessionId;
    private final long timestamp;
    private final long systemTime;
    private final Map<String, Object> attributes;

    protected EventLogRecord(EntryBuilder<?, ?> builder) {
        this.id = builder.sequence;
        this.type = builder.type;
        this.sessionId = builder.sessionId;
        this.timestamp = builder.timestamp;
        this.systemTime = builder.systemTime;
        // A builder without attributes gives an empty map, so toJson always writes an attributes
        // object, even when it is empty.
        this.attributes = builder.attributes != null ? builder.attributes : Collections.<String, Object>emptyMap();
    }

    protected abstract void writeJson(JSONObject json) throws JSONException;

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE, type.name());
        json.put(SESSION, sessionId);
        json.put(SEQUENCE, id);
        json.put(TIMESTAMP, timestamp);
        json.put(SYSTEM_TIME, systemTime);
        json.put(ATTRIBUTES, new JSONObject(attributes));
        // Runs last, so a subclass that writes one of the common keys replaces the common value,
        // because put overwrites.
        writeJson(json);
        return json;
    }

    static long readSequence(JSONObject json) throws JSONException {
        // getLong throws JSONException when the key is missing or is not a number, so a stored
        // record without a sequence cannot be read back.
        return json.getLong(SEQUENCE);
    }

    static long readTimestamp(JSONObject json) throws JSONException {
        return json.getLong(TIMESTAMP);
    }

    static Map<String, Object> readAttributes(JSONObject json) throws JSONException {
        JSONObject values = json.getJSONObject(ATTRIBUTES);
        Map<String, Object> attributes = new HashMap<>();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values are copied as org.json returns them, so nested objects stay JSONObject and do
            // not become maps.
            attributes.put(key, values.get(key));
        }
        return attributes;
    }

    static String readSessionId(JSONObject json) {
        // A missing session gives null rather than an empty string.
        return json.optString(SESSION, null);
    }
}

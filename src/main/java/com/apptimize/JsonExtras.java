/*
 * Returns the nested object stored under KEY as a plain map built by JsonMapReader.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the extra fields that a record's JSON holds beside those its converter knows.
 */
public final class JsonExtras {
    // The key is a hidden string, like the rest of the code's.
    private static final String KEY = "";

    private JsonExtras() {
    }

    public static Map<String, Object> read(JSONObject json) {
        // optJSONObject gives null when the key is absent or holds a non-object, and either case
        // yields a new empty map rather than null.
        JSONObject extras = json.optJSONObject(KEY);
        return extras == null ? new HashMap<String, Object>() : JsonMapReader.toMap(extras);
    }
}

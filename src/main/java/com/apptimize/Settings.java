package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK parameters that the metadata sets.
 */
public class Settings {
    private final Map<String, Object> values;

    Settings(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public static Settings fromJson(JSONObject json) {
        return new Settings(JsonMapReader.toMap(json));
    }

    public JSONObject toJson() {
        return new JSONObject(values);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}

/*
 * An immutable map of SDK parameters. The constructor copies its input, so later changes to the
 * caller's map do not show, and getValues returns a read-only view. Instances come from server
 * JSON, from the client's start properties, or as an empty default.
 */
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

    /** The SDK's own defaults: nothing beyond what the server sends. */
    static Settings defaults() {
        return new Settings(new HashMap<String, Object>());
    }

    /** What the app sets over the server's values: the properties it handed to the start. */
    static Settings overrides() {
        Map<String, Object> values = new HashMap<>();
        ApptimizeClient client = Apptimize.clientHolder.getClient();
        if (client != null) {
            // stringPropertyNames lists only entries whose key and value are both Strings,
            // defaults included, so any other entries are skipped.
            for (String name : client.properties.stringPropertyNames()) {
                values.put(name, client.properties.getProperty(name));
            }
        }
        return new Settings(values);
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

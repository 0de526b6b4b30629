/*
 * Holds one trigger rule as the plain Java list that JsonMapReader makes of its JSON array, and
 * builds a fresh JSONArray from that list on each toJson call.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;

/**
 * One trigger rule of an {@link AppConfig}, written as a JSON array of its values.
 */
public class RuleEntry {
    private final List<Object> values;

    private RuleEntry(List<Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public static RuleEntry fromJson(JSONArray json) {
        return new RuleEntry((List<Object>) JsonMapReader.convert(json));
    }

    public List<Object> getValues() {
        return values;
    }

    public JSONArray toJson() {
        return new JSONArray(values);
    }
}

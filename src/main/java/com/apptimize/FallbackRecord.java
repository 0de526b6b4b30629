/*
 * Wraps a raw JSON object as a trigger action with the shared empty condition sets, and writes
 * nothing of its own.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A record of an unknown type, or one that could not be parsed: it keeps its JSON as it came.
 */
public class FallbackRecord extends TriggerAction {
    private final JSONObject json;

    FallbackRecord(JSONObject json, AccessTag unused) {
        super(RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS);
        this.json = json;
    }

    static JSONObject buildJson(FallbackRecord record) {
        // Returns the kept object itself, not a copy, so changes made to it show in the record.
        return record.json;
    }

    @Override
    protected void populate(JSONObject json) {
        // toJson hands back the kept JSON instead.
    }

    @Override
    public String getType() {
        return "";
    }
}

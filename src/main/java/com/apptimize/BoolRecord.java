/*
 * Parses a named boolean from JSON and attaches the session and target conditions passed in by the
 * caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that gives a named boolean value.
 */
public class BoolRecord extends NamedValueRecord {
    BoolRecord(String name, Boolean value, boolean flag, RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }

    static BoolRecord parse(JSONObject json, RequiredConditions sessionInfo, ExclusionConditions targetInfo) throws JSONException {
        // The org.json getters throw JSONException when the name or value key is missing or of the
        // wrong type.
        return new BoolRecord(json.getString(NAME_KEY), json.getBoolean(VALUE_KEY), false, sessionInfo, targetInfo);
    }
}

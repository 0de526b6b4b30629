/*
 * Reads a name and a double from JSON under the shared keys and keeps the value as a Double.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that gives a named floating-point value.
 */
public class NumberRecord extends NamedValueRecord {
    NumberRecord(String name, Double value, boolean flag, RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }

    static NumberRecord parse(JSONObject json, RequiredConditions sessionInfo, ExclusionConditions targetInfo) throws JSONException {
        // getString and getDouble throw JSONException when a key is missing or its value cannot be
        // read as that type.
        return new NumberRecord(json.getString(NAME_KEY), json.getDouble(VALUE_KEY), false, sessionInfo, targetInfo);
    }
}

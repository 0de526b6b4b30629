/*
 * Builds a NamedValueRecord holding a long, read from JSON by the shared name and value keys,
 * together with the given conditions.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that gives a named integer value.
 */
public class IntegerRecord extends NamedValueRecord {
    /**
     * The boolean argument is not kept; parse always passes false.
     */
    IntegerRecord(String name, long value, boolean flag, RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }

    static IntegerRecord parse(JSONObject json, RequiredConditions sessionInfo, ExclusionConditions targetInfo) throws JSONException {
        // getLong throws JSONException when the value is missing or not a number.
        return new IntegerRecord(json.getString(NAME_KEY), json.getLong(VALUE_KEY), false, sessionInfo, targetInfo);
    }
}

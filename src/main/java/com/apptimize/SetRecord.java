/*
 * Parses a named set record. The name is required, and the JSON array under VALUE_KEY becomes a
 * HashSet, so duplicate values collapse to one.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that gives a named set of values.
 */
public class SetRecord extends NamedValueRecord {
    private SetRecord(String name, Set<?> value, RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }

    static SetRecord parse(JSONObject json, RequiredConditions sessionInfo, ExclusionConditions targetInfo) throws JSONException {
        // getString and getJSONArray throw JSONException when the key is missing or holds the
        // wrong type.
        return new SetRecord(json.getString(NAME_KEY), new HashSet<Object>((List<?>) JsonMapReader.convert(json.getJSONArray(VALUE_KEY))), sessionInfo, targetInfo);
    }
}

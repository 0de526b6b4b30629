/*
 * Builds a NamedValueRecord whose value is a JSON array converted to a plain list.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that gives a named list of values.
 */
public class ListRecord extends NamedValueRecord {
    private ListRecord(String name, List<?> value, RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }

    static ListRecord parse(JSONObject json, RequiredConditions sessionInfo, ExclusionConditions targetInfo) throws JSONException {
        // getJSONArray throws JSONException when the value is missing or not an array; nested
        // objects become maps and JSON nulls become null.
        return new ListRecord(json.getString(NAME_KEY), (List<?>) JsonMapReader.convert(json.getJSONArray(VALUE_KEY)), sessionInfo, targetInfo);
    }
}

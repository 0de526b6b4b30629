/*
 * Builds a StringRecord from JSON and passes the name, the value and the session and target
 * conditions up to NamedValueRecord.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that gives a named string value.
 */
public class StringRecord extends NamedValueRecord {
    public StringRecord(String name, String value, boolean flag, RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }

    static StringRecord parse(JSONObject json, RequiredConditions sessionInfo, ExclusionConditions targetInfo) throws JSONException {
        // getString throws JSONException when the name or the value is missing, so a record
        // without either fails to parse.
        return new StringRecord(json.getString(NAME_KEY), json.getString(VALUE_KEY), false, sessionInfo, targetInfo);
    }
}

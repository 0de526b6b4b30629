package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that gives a named boolean value.
 */
public class BoolRecord extends NamedEvent {
    BoolRecord(String name, Boolean value, boolean flag, EventConfig sessionInfo, ActionList targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }

    static BoolRecord parse(JSONObject json, EventConfig sessionInfo, ActionList targetInfo) throws JSONException {
        return new BoolRecord(json.getString(NAME_KEY), json.getBoolean(VALUE_KEY), false, sessionInfo, targetInfo);
    }
}

package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that gives a named integer value.
 */
public class RangeRecord extends NamedEvent {
    RangeRecord(String name, long value, boolean flag, EventConfig sessionInfo, ActionList targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }

    static RangeRecord parse(JSONObject json, EventConfig sessionInfo, ActionList targetInfo) throws JSONException {
        return new RangeRecord(json.getString(NAME_KEY), json.getLong(VALUE_KEY), false, sessionInfo, targetInfo);
    }
}

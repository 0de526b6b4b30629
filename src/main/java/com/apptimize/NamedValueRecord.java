/*
 * Holds a final name and value on top of TriggerAction's conditions, and writes both into the
 * record's JSON through populate.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metadata record that gives a named value, such as a variable.
 */
public abstract class NamedValueRecord extends TriggerAction {
    // Keys and type names are hidden strings, like those of TriggerAction's dispatch table.
    static final String NAME_KEY = "";
    static final String VALUE_KEY = "";

    private final String name;
    private final Object value;

    NamedValueRecord(String name, Object value, RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        super(sessionInfo, targetInfo);
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    protected void populate(JSONObject json) throws JSONException {
        json.put(NAME_KEY, name);
        // JSONObject.wrap turns arrays, collections and maps into their JSON forms before they are
        // put.
        json.put(VALUE_KEY, JSONObject.wrap(value));
    }

    @Override
    public String getType() {
        return "";
    }
}

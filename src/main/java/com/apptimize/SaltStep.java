/*
 * Parses one salt-chain step from JSON by its type field. The fixed-salt type is tested first and
 * gives a FixedSaltStep holding the step's value, the label type gives a LabelSaltStep, and any
 * other type yields an anonymous step.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a hash bucket's salt chain.
 */
public abstract class SaltStep {
    // Keys and type names are hidden strings, like the rest of the code's.
    static final String TYPE_KEY = "";
    static final String VALUE_KEY = "";
    static final String SALT_TYPE = "";
    static final String LABEL_TYPE = "";

    public abstract JSONObject toJson() throws JSONException;

    public static SaltStep fromJson(final JSONObject json) {
        String type = json.optString(TYPE_KEY);
        if (SALT_TYPE.equals(type)) {
            return new FixedSaltStep(json.optString(VALUE_KEY));
        }
        if (LABEL_TYPE.equals(type)) {
            return new LabelSaltStep();
        }
        // A step of an unknown type keeps its JSON; the hash refuses it.
        return new SaltStep() {
            @Override
            public JSONObject toJson() {
                return json;
            }
        };
    }
}

/*
 * Writes itself as JSON holding only the type key, set to LABEL_TYPE.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The salt step that hashes the caller's label (or prefix) instead of a fixed salt.
 */
public class LabelSaltStep extends SaltStep {
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        // No other field is written, since this step has no fields of its own.
        result.put(TYPE_KEY, LABEL_TYPE);
        return result;
    }
}

package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of experiments that the metadata targets at one id.
 */
public class ExperimentGroup {
    // The key is a hidden string, like the rest of the code's.
    private static final String TARGET_KEY = "";

    public final String targetId;

    private ExperimentGroup(String targetId) {
        this.targetId = targetId;
    }

    public static ExperimentGroup fromJson(JSONObject json) throws JSONException {
        return new ExperimentGroup(json.getString(TARGET_KEY));
    }
}

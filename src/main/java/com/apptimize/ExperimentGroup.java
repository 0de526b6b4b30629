/*
 * Parses a target id and the visual-change events aimed at it into two public final fields.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of experiments (their visual-change rules) that the metadata targets at one id.
 */
public class ExperimentGroup {
    // The keys are hidden strings, like the rest of the code's.
    private static final String TARGET_KEY = "";
    private static final String EXPERIMENTS_KEY = "";

    public final String targetId;
    public final List<Event> experiments;

    private ExperimentGroup(String targetId, List<Event> experiments) {
        this.targetId = targetId;
        this.experiments = experiments;
    }

    public static ExperimentGroup fromJson(JSONObject json) throws JSONException {
        // Like Event's own lists, the rule list may be absent.
        JSONArray rules = json.optJSONArray(EXPERIMENTS_KEY);
        // The target id is required, because getString throws when it is missing. An absent rule
        // list gives a shared empty list that cannot be changed, while a present one gives a new
        // ArrayList.
        return new ExperimentGroup(json.getString(TARGET_KEY),
                rules != null ? Event.parseList(rules) : Collections.<Event>emptyList());
    }
}

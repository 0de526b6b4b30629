/*
 * An immutable list of Conditions, read from and written to one JSON array key. DEFAULT_CONFIG is
 * the empty case.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conditions of a metadata node that must all hold (its primary items).
 */
public class RequiredConditions {
    public static final RequiredConditions DEFAULT_CONFIG = new RequiredConditions(new ArrayList<Condition>());

    // The key is a hidden string, like the rest of the code's.
    private static final String KEY = "";

    private final List<Condition> conditions;

    private RequiredConditions(List<Condition> conditions) {
        // unmodifiableList is a view, and every caller passes a fresh list that no one else holds,
        // so the list never changes.
        this.conditions = Collections.unmodifiableList(conditions);
    }

    public static RequiredConditions fromJson(JSONObject json, ConfigHolder context) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        // optJSONArray gives null when the key is missing or is not an array, and both cases give
        // an empty list.
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException on any element that is not an object, which
                // fails the whole parse.
                conditions.add(Condition.fromJson(array.getJSONObject(i), context));
            }
        }
        return new RequiredConditions(conditions);
    }

    public void writeTo(JSONObject json) throws JSONException {
        // An empty list writes no key, and fromJson reads a missing key back as empty, so the
        // round trip still holds.
        if (!conditions.isEmpty()) {
            json.put(KEY, Condition.toJsonArray(conditions));
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}

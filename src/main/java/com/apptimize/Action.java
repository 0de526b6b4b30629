/*
 * An experiment or variant reports its weight and exports its targeting rules as JSON, either the
 * rules for the given scope or all of them.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A part of the metadata that can run for a user: an experiment or one of its variants.
 */
public interface Action {
    Long getWeight();

    JSONArray exportRules(EvaluationScope options) throws JSONException;

    JSONArray exportAllRules(EvaluationScope options) throws JSONException;
}

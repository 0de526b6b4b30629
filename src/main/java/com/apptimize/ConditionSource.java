/*
 * The base of condition left-hand sides. A subclass resolves the named value from an
 * EvaluationScope, may declare version-style ordering, and writes its name to JSON under a fixed
 * key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The left-hand side of a targeting {@link Condition}: a named value that it reads from the scope.
 */
public abstract class ConditionSource {
    // The key is a hidden string, like Condition's.
    private static final String KEY = "";

    final String name;

    ConditionSource(String name) {
        this.name = name;
    }

    /**
     * Returns the value of this source's name in the given scope.
     */
    public abstract Object resolve(EvaluationScope options);

    /**
     * @return whether values compare as version strings, number by number
     */
    public boolean isOrdinal(EvaluationScope options) {
        return false;
    }

    public void onValueMissing() {
        // Logs at debug level, with the subclass's simple name as the tag and the source name as
        // the message.
        ApptimizeLog.debug(getClass().getSimpleName(), name);
    }

    public void writeJson(JSONObject json) throws JSONException {
        json.put(KEY, name);
    }
}

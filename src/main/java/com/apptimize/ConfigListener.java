/*
 * Callbacks reporting success with a JSON object, failure, or completion.
 */
package com.apptimize;

import org.json.JSONObject;

public interface ConfigListener {
    void onComplete();

    void onFailure();

    void onSuccess(JSONObject json);
}

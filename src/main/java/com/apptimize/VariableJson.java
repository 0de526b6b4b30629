/*
 * Builds a JSON object with name, type and value; the value goes through JSONObject.wrap, so
 * collections, maps and arrays become JSON types.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One dynamic variable as the dashboard is told of it: name, type and value. */
class VariableJson extends JSONObject {
    VariableJson(SyncController controller, ApptimizeVar<?> variable, String typeName, Object value) throws JSONException {
        put("name", VarAccess.getName(variable));
        put("type", typeName);
        put("value", JSONObject.wrap(value));
    }
}

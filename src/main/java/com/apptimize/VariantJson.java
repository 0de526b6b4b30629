/*
 * Builds one variant report object from the variant's JSON and the context fields. JSONObject.put
 * with a null value removes the key, so a null id or user id leaves that key out.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One variant of the dashboard's metadata, with the user and device it is reported for. */
class VariantJson extends JSONObject {
    VariantJson(SyncController controller, Long id, VariantRecord variant, VariantContext context) throws JSONException {
        put("id", id);
        put("variant", variant.toJson());
        put("userId", context.userId);
        put("anonymousUserId", context.anonymousUserId);
        // wrap turns the attribute map and the pilot group set into a JSONObject and a JSONArray.
        put("userAttributes", JSONObject.wrap(context.userAttributes));
        put("pilotGroups", JSONObject.wrap(context.pilotGroups));
        put("appVersion", context.appVersion);
        put("device", context.device);
        put("time", context.time);
    }
}

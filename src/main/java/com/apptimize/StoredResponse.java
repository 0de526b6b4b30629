/*
 * Holds one metadata response for storage and reload: fromJson rebuilds it from a stored JSON
 * object, parsing the model through MetadataModel with the given environment, and toJson writes it
 * back, serializing the model through the model's own toJson. The two enrollment id sets are never
 * null after construction. getFingerprint checksums the model's serialized JSON, so two responses
 * can be compared by content.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A metadata response as a store keeps it: who it was for, the parsed model, and the enrollment ids.
 */
class StoredResponse {
    // Keys are hidden strings, like the rest of the code's.
    private static final String KEY = "";

    private final String sessionId;
    private final String name;
    private final String key;
    private final String appKey;
    private final String deviceKey;
    private final MetadataModel model;
    private final Set<Long> excludedIds;
    private final Set<Long> includedIds;
    private final long timestamp;
    private final boolean fresh;

    StoredResponse(String sessionId, String name, String key, String appKey, String deviceKey, MetadataModel model,
                   Set<Long> excludedIds, Set<Long> includedIds, long timestamp, boolean fresh) {
        this.sessionId = sessionId;
        this.name = name;
        this.key = key;
        this.appKey = appKey;
        this.deviceKey = deviceKey;
        this.model = model;
        // Missing id sets become empty sets, so getExcludedIds and getIncludedIds never return
        // null and callers can iterate without checks.
        this.excludedIds = excludedIds != null ? excludedIds : new HashSet<Long>();
        this.includedIds = includedIds != null ? includedIds : new HashSet<Long>();
        this.timestamp = timestamp;
        this.fresh = fresh;
    }

    static StoredResponse fromJson(JSONObject json, ConfigHolder environment) {
        // A null input yields null rather than an exception, so callers must check the result.
        if (json == null) {
            return null;
        }
        try {
            // String, long and boolean fields use opt reads and fall back to their defaults when
            // absent; only the model object and non-numeric id entries can throw.
            return new StoredResponse(json.optString(KEY), json.optString(KEY), json.optString(KEY), json.optString(KEY),
                    json.optString(KEY), MetadataModel.fromJson(json.getJSONObject(KEY), environment),
                    ids(json.optJSONArray(KEY)), ids(json.optJSONArray(KEY)), json.optLong(KEY), json.optBoolean(KEY));
        } catch (JSONException e) {
            // Any JSON failure is reported as ParseException, so callers handle one exception type
            // for bad stored data.
            throw new ParseException(e.toString());
        }
    }

    private static Set<Long> ids(JSONArray array) throws JSONException {
        Set<Long> ids = new HashSet<>();
        // The loop condition checks for a null array on every pass, so an absent list gives an
        // empty set; duplicate ids collapse in the set.
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY, sessionId);
            json.put(KEY, name);
            json.put(KEY, key);
            json.put(KEY, appKey);
            json.put(KEY, deviceKey);
            json.put(KEY, getBody());
            json.put(KEY, new JSONArray(excludedIds));
            json.put(KEY, new JSONArray(includedIds));
            json.put(KEY, timestamp);
            json.put(KEY, fresh);
            return json;
        } catch (JSONException e) {
            // JSONException is wrapped as an unchecked IllegalStateException, so callers of toJson
            // need no checked handling.
            throw new IllegalStateException(e);
        }
    }

    /** The model as the server sent it. */
    JSONObject getBody() throws JSONException {
        // Re-serializes the parsed model on each call, so the result reflects the model as it is
        // held now.
        return model.toJson();
    }

    BaseModel getModel() {
        return model;
    }

    boolean isFresh() {
        return fresh;
    }

    Set<Long> getExcludedIds() {
        // Returns the live set, not a copy; changes made by a caller show in later toJson output.
        return excludedIds;
    }

    Set<Long> getIncludedIds() {
        return includedIds;
    }

    /** Tells two responses with the same model version apart. */
    long getFingerprint() {
        try {
            // Checksums the model's JSON text via CodecUtils, so the fingerprint changes whenever
            // the serialized model does.
            return CodecUtils.checksum(getBody().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    String getKey() {
        return key;
    }
}

/*
 * Holds an immutable map of parameter names to values, built from a JSON object or a copied Map,
 * and converts lists of such maps to and from JSON arrays. countMatching compares this map with
 * another and falls back to a ValueSource for keys the other map lacks.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamMap implements Serializable {
    /**
     * Wrapped read-only at construction, so a ParamMap never changes after it is built.
     */
    private final Map<String, Object> values;

    public ParamMap(JSONObject jsonObject) throws JSONException {
        int flowMode = Event.flowMode;
        Iterator keys = jsonObject.keys();
        Map hashMap = new HashMap();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Null keys are skipped, and each value is converted by JsonMapReader before it is
            // stored.
            if (key != null) {
                hashMap.put(key, JsonMapReader.convert(jsonObject.get(key)));
            }
            if (flowMode != 0) {
                break;
            }
        }
        // Runs on the mutable map before it is wrapped, because the wrapped map can no longer be
        // changed.
        ViewPathFactory.prepare(hashMap);
        this.values = Collections.unmodifiableMap(hashMap);
    }

    public ParamMap(Map<String, Object> map) {
        // Copies the given map, so later changes to the caller's map do not reach this one.
        this.values = Collections.unmodifiableMap(new HashMap(map));
    }

    public JSONObject toJson() {
        return new JSONObject(this.values);
    }

    /**
     * With Event.flowMode at 0, returns how many of this map's keys match, or -1 at the first
     * mismatch; keys absent from other are looked up in valueSource. Example: this is {a:1, b:2}
     * and other is {a:1}; valueSource giving 2 for b yields 2, giving 3 yields -1. An empty map
     * yields 0.
     */
    public int countMatching(ParamMap other, ValueSource valueSource) {
        int flowMode = Event.flowMode;
        int matches = 0;
        for (String key : this.values.keySet()) {
            Object otherValue;
            if (other.values.containsKey(key)) {
                otherValue = other.values.get(key);
                if (flowMode != 0) {
                    otherValue = valueSource.getValue(key);
                }
            } else {
                otherValue = valueSource.getValue(key);
            }
            if (DeviceIds.equal(this.values.get(key), otherValue)) {
                matches++;
                if (flowMode == 0) {
                    continue;
                }
            }
            matches = -1;
            break;
        }
        return matches;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (!(obj instanceof ParamMap)) {
            return false;
        }
        if (this.values.equals(((ParamMap) obj).values)) {
            equal = true;
        }
        return equal;
    }

    /**
     * Each element must be a JSON object; otherwise getJSONObject throws a JSONException and the
     * whole call fails.
     */
    public static List<ParamMap> fromJsonArray(JSONArray jsonArray) throws JSONException {
        int flowMode = Event.flowMode;
        List<ParamMap> maps = new ArrayList();
        int i = 0;
        while (i < jsonArray.length()) {
            maps.add(new ParamMap(jsonArray.getJSONObject(i)));
            i++;
            if (flowMode != 0) {
                break;
            }
        }
        return maps;
    }

    public static JSONArray toJsonArray(List<ParamMap> list) {
        int flowMode = Event.flowMode;
        JSONArray array = new JSONArray();
        for (ParamMap map : list) {
            array.put(map.toJson());
            if (flowMode != 0) {
                break;
            }
        }
        return array;
    }
}

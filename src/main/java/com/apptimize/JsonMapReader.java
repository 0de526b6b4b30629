/*
 * Converts recursively: nested objects and arrays at any depth become HashMaps and ArrayLists,
 * while strings, numbers and booleans pass through unchanged.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns org.json values into plain Java values: objects into maps, arrays into lists, JSON null into null.
 */
public final class JsonMapReader {
    private JsonMapReader() {
    }

    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, convert(json.opt(key)));
        }
        return map;
    }

    /** The map as its JSON text reads back: values normalised the way JSON gives them. */
    public static Map<String, Object> toJson(Map<String, Object> map) throws JSONException {
        // A round trip through JSON text: the map is written with toString(0) and parsed back, so
        // a nested Map or List value returns as a HashMap or ArrayList and every value takes the
        // form the parser gives it.
        return toMap(new JSONObject(new JSONObject(map).toString(0)));
    }

    public static Object convert(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, so a key holding JSON null stays in the map with a
        // null value.
        return value == JSONObject.NULL ? null : value;
    }
}

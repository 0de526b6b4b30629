/*
 * Turns a JSON object into a T. It reads a type name, takes the value stored under that name and
 * hands it to the converter registered for the type. The value's class is checked before the cast
 * and conversion. wrapWithType builds a two-level object in the other direction. Keys and messages
 * come from a table decoded once at class load.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonTypeDispatcher<T> implements Converter<JSONObject, T> {
    private Map<String, Converter<?, ? extends T>> deserializers;
    private static final String[] strings;

    static {
        String[] encoded = new String[]{"", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    private <S> T deserializeWith(Converter<S, ? extends T> converter, Object value) throws JSONException {
        Class type = converter.getType();
        try {
            if (!type.isInstance(value)) {
                // A value of the wrong class, null included, becomes a JSONException here instead
                // of a ClassCastException from the cast below.
                throw new JSONException(strings[5] + type + strings[6] + value);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return converter.deserialize((S) type.cast(value));
    }

    protected JsonTypeDispatcher(Map<String, Converter<?, ? extends T>> map) {
        // An empty map is refused because getValueType takes the first entry without checking that
        // one exists.
        if (map.size() == 0) {
            throw new IllegalArgumentException(strings[4]);
        }
        // The map is copied, so later changes to the caller's map do not reach this dispatcher.
        this.deserializers = Collections.unmodifiableMap(new HashMap(map));
    }

    protected JSONObject wrapWithType(String type, Object value) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[3], type);
        JSONObject body = new JSONObject();
        body.put(strings[2], value);
        json.put(type, body);
        return json;
    }

    @Override
    public T deserialize(JSONObject json) throws JSONException {
        String type = json.getString(strings[0]);
        Object value = json.getJSONObject(type).get(strings[1]);
        // This check runs before the lookup, because a missing type would pass null into
        // deserializeWith and fail there.
        if (!this.deserializers.containsKey(type)) {
            throw new JSONException("no converter for type " + type);
        }
        return deserializeWith(this.deserializers.get(type), value);
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends T> getValueType() {
        // HashMap order is unspecified, so when several converters are registered, any one of them
        // may supply this type.
        return this.deserializers.entrySet().iterator().next().getValue().getValueType();
    }

    // Strings are stored XOR-masked with a five-value key and decoded once at class load.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // The mask repeats every five characters; index 7 uses the same mask as index 2,
            // because 7 % 5 is 2.
            switch (i % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}

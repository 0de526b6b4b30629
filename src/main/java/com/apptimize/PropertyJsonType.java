/*
 * A type tag pairing a Java class with a JSON writer. Three shared instances cover booleans, char
 * sequences and strings. toJson writes one object with the name and the value under two fixed
 * keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON type of a view property's value, and how one named value of it is written.
 */
class PropertyJsonType<S> {
    static final PropertyJsonType<Boolean> BOOLEAN = new PropertyJsonType<>(Boolean.class);
    static final PropertyJsonType<CharSequence> TEXT = new PropertyJsonType<>(CharSequence.class);
    static final PropertyJsonType<String> STRING = new PropertyJsonType<>(String.class);

    // The keys are hidden strings, like the rest of the code's.
    private static final String NAME = "";
    private static final String VALUE = "";

    private final Class<S> type;

    PropertyJsonType(Class<S> type) {
        this.type = type;
    }

    Class<S> getType() {
        return type;
    }

    JSONObject toJson(String name, S value) throws JSONException {
        // With org.json, putting a null value removes the key, so a null value leaves only the
        // name.
        return new JSONObject().put(NAME, name).put(VALUE, value);
    }

    @Override
    public String toString() {
        // The simple class name, for example "Boolean" or "CharSequence".
        return type.getSimpleName();
    }
}

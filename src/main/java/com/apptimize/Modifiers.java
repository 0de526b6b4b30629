package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON type of a view property's value, and how one named value of it is written.
 */
class Modifiers<S> {
    static final Modifiers<Boolean> PROPERTY = new Modifiers<>(Boolean.class);
    static final Modifiers<CharSequence> TEXT = new Modifiers<>(CharSequence.class);
    static final Modifiers<String> STRING = new Modifiers<>(String.class);

    // The keys are hidden strings, like the rest of the code's.
    private static final String NAME = "";
    private static final String VALUE = "";

    private final Class<S> type;

    Modifiers(Class<S> type) {
        this.type = type;
    }

    Class<S> getType() {
        return type;
    }

    JSONObject toJson(String name, S value) throws JSONException {
        return new JSONObject().put(NAME, name).put(VALUE, value);
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }
}

/*
 * Two-way conversion between a value and its serialized form, with both classes exposed for type
 * checks.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Converts a value of type T to its serialized form S and back.
 */
public interface Converter<S, T> {
    S serialize(T value);

    T deserialize(S serialized) throws JSONException;

    Class<S> getType();

    Class<? extends T> getValueType();
}

/*
 * Converts JSON null both ways: any JsonValue serializes to JSONObject.NULL, and any input
 * deserializes to a fresh JsonValue.
 */
package com.apptimize;

import org.json.JSONObject;

// Converts between JSONObject.NULL and an empty JsonValue.
public class NullJsonConverter implements Converter<Object, JsonValue> {
    @Override
    public Object serialize(JsonValue jsonValue) {
        return JSONObject.NULL;
    }

    @Override
    public JsonValue deserialize(Object o) {
        // The input is ignored, so each call returns a new, separate instance.
        return new JsonValue();
    }

    @Override
    public Class<Object> getType() {
        return Object.class;
    }

    @Override
    public Class<JsonValue> getValueType() {
        return JsonValue.class;
    }
}

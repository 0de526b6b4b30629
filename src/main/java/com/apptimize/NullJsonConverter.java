package com.apptimize;

import org.json.JSONObject;

// Converts between JSONObject.NULL and an empty JsonValue.
public class NullJsonConverter implements Converter<Object, JsonValue> {
    @Override
    public Object toJson(JsonValue jsonValue) {
        // Input is ignored; every value becomes JSONObject.NULL.
        return JSONObject.NULL;
    }

    @Override
    public JsonValue fromJson(Object o) {
        // Input is ignored; each call returns a fresh JsonValue.
        return new JsonValue();
    }

    @Override
    public Class<Object> getJsonClass() {
        return Object.class;
    }

    @Override
    public Class<JsonValue> getValueClass() {
        return JsonValue.class;
    }
}

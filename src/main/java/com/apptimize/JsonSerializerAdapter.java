package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Converter} for {@link JSONObject}s that wraps another one and also
 *  writes each element's extras into the JSON and reads them back from it.
 */
public class JsonSerializerAdapter<E extends JsonExtensible> implements Converter<JSONObject, E> {
    private Converter<JSONObject, E> delegate;

    public static <E extends JsonExtensible> JsonSerializerAdapter of(Converter<JSONObject, E> converter){
        return new JsonSerializerAdapter<>(converter);
    }
    
    private JsonSerializerAdapter(Converter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject serialize(E element) {
        JSONObject json = delegate.serialize(element);
        element.writeExtras(json);
        return json;
    }

    @Override
    public E deserialize(JSONObject json) throws JSONException {
        E recordFromJson = delegate.deserialize(json);
        recordFromJson.setExtras(JsonExtras.read(json));
        return recordFromJson;
    }

    @Override
    public Class<JSONObject> getType() { return JSONObject.class; }

    @Override
    public Class<? extends E> getValueType() { return delegate.getValueType(); }
}

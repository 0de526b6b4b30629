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

    private <S> T deserializeWith(Converter<S, ? extends T> converter, Object obj) throws JSONException {
        Class type = converter.getType();
        try {
            if (!type.isInstance(obj)) {
                throw new JSONException(strings[5] + type + strings[6] + obj);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return converter.deserialize((S) type.cast(obj));
    }

    protected JsonTypeDispatcher(Map<String, Converter<?, ? extends T>> map) {
        if (map.size() == 0) {
            throw new IllegalArgumentException(strings[4]);
        }
        this.deserializers = Collections.unmodifiableMap(new HashMap(map));
    }

    protected JSONObject wrapWithType(String str, Object obj) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put(strings[3], str);
        JSONObject jSONObject2 = new JSONObject();
        jSONObject2.put(strings[2], obj);
        jSONObject.put(str, jSONObject2);
        return jSONObject;
    }

    @Override
    public T deserialize(JSONObject jSONObject) throws JSONException {
        String string = jSONObject.getString(strings[0]);
        Object obj = jSONObject.getJSONObject(string).get(strings[1]);
        if (!this.deserializers.containsKey(string)) {
            throw new JSONException("no converter for type " + string);
        }
        return deserializeWith(this.deserializers.get(string), obj);
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends T> getValueType() {
        return ((Converter) ((Map.Entry) this.deserializers.entrySet().iterator().next()).getValue()).getValueType();
    }

    // Strings are stored XOR-masked with a five-value key and decoded once at class load.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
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

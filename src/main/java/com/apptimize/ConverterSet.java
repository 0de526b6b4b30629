/*
 * A JSON type dispatcher holding one converter, the given UriCollector, under a fixed type name.
 * serialize wraps a URI's string form with that name. find looks a converter up by name and
 * returns null for any other name.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the image URI out of a typed image value, and finds the converter of a value given as it is.
 */
class ConverterSet extends JsonTypeDispatcher<URI> {
    // The type name is a hidden string, like JsonTypeDispatcher's keys.
    private static final String URI_TYPE = "";

    private final Map<String, Converter<?, ? extends URI>> converters;

    private ConverterSet(Map<String, Converter<?, ? extends URI>> converters) {
        super(converters);
        this.converters = converters;
    }

    static ConverterSet create(UriCollector collector) {
        Map<String, Converter<?, ? extends URI>> converters = new HashMap<>();
        converters.put(URI_TYPE, collector);
        return new ConverterSet(converters);
    }

    Converter<?, ? extends URI> find(String name) {
        return converters.get(name);
    }

    @Override
    public JSONObject serialize(URI value) {
        try {
            return wrapWithType(URI_TYPE, value.toString());
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked because serialize declares no checked
            // exception.
            throw new IllegalArgumentException(e);
        }
    }
}

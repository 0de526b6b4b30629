/*
 * Collects parameters into one mutable map, each addParameters call overwriting keys already
 * present. getSettings copies that map, so the builder stays usable afterwards.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the {@link Settings} of a metadata model from the parameters of its nodes; later ones win.
 */
public class SettingsBuilder {
    private final Map<String, Object> values = new HashMap<>();

    SettingsBuilder() {
    }

    SettingsBuilder(Settings base) {
        addParameters(base);
    }

    public static SettingsBuilder create() {
        return new SettingsBuilder();
    }

    public void addParameters(Settings parameters) {
        if (parameters != null) {
            values.putAll(parameters.getValues());
        }
    }

    /** Lays the entries that the values hold under the given key over the others. */
    @SuppressWarnings("unchecked")
    public void apply(String key) {
        // For example, values {a: 1, k: {a: 2}} after apply("k") hold a = 2, and k itself stays; a
        // missing or non-map value does nothing.
        Object scoped = values.get(key);
        if (scoped instanceof Map) {
            values.putAll((Map<String, Object>) scoped);
        }
    }

    public Settings getSettings() {
        return new Settings(values);
    }
}

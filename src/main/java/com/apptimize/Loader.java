package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the {@link Settings} of a metadata model from the parameters of its nodes; later ones win.
 */
public class Loader {
    private final Map<String, Object> values = new HashMap<>();

    public static Loader create() {
        return new Loader();
    }

    public void addParameters(Settings parameters) {
        if (parameters != null) {
            values.putAll(parameters.getValues());
        }
    }

    public Settings getSettings() {
        return new Settings(values);
    }
}

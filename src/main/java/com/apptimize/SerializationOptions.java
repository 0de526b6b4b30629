package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * The scope that targeting {@link Condition}s are evaluated in: the app's custom properties, the variables
 * and string sets that condition sources read, and what URL conditions fill in.
 */
public final class SerializationOptions {
    private final PropertyProvider propertyProvider;
    private final Map<String, Object> variables;
    private final Map<String, Set<String>> attributes;
    private final SplitTest splitTest;
    private final Map<String, Object> placeholderValues;
    private final int publishingCode;

    public SerializationOptions(PropertyProvider propertyProvider, Map<String, Object> variables,
                                Map<String, Set<String>> attributes, Map<String, Object> variableNames,
                                Map<String, Object> placeholderValues, int publishingCode) {
        this.propertyProvider = propertyProvider;
        this.variables = variables;
        this.attributes = attributes;
        this.splitTest = new SplitTest(variableNames);
        this.placeholderValues = placeholderValues;
        this.publishingCode = publishingCode;
    }

    public PropertyProvider getPropertyProvider() {
        return propertyProvider;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    public SplitTest getSplitTest() {
        return splitTest;
    }

    public Map<String, Object> getPlaceholderValues() {
        return placeholderValues;
    }

    public int getPublishingCode() {
        return publishingCode;
    }

    /**
     * The split test's variables: their names by unique id.
     */
    public static final class SplitTest {
        private final Map<String, Object> variableNames;

        SplitTest(Map<String, Object> variableNames) {
            this.variableNames = variableNames;
        }

        public Map<String, Object> getVariableNames() {
            return variableNames;
        }
    }
}

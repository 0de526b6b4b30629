/*
 * Immutable bundle that condition evaluation reads from. The public constructor starts at version
 * 0 with no key, and withVersion, withKey and withAttributes each return a new scope that replaces
 * one field. Every other field is shared by reference, and no map passed in is copied. The nested
 * SplitTest wraps the map of variable names.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * The scope that targeting {@link Condition}s are evaluated in: the app's custom properties, the variables
 * and string sets that condition sources read, and what URL conditions fill in.
 */
public final class EvaluationScope {
    private final PropertyProvider propertyProvider;
    private final Map<String, Object> variables;
    private final Map<String, Set<String>> attributes;
    private final SplitTest splitTest;
    private final Map<String, Object> placeholderValues;
    private final int publishingCode;
    private final int version;
    private final String key;

    public EvaluationScope(PropertyProvider propertyProvider, Map<String, Object> variables,
                                Map<String, Set<String>> attributes, Map<String, Object> variableNames,
                                Map<String, Object> placeholderValues, int publishingCode) {
        this.propertyProvider = propertyProvider;
        this.variables = variables;
        this.attributes = attributes;
        // The variable-name map is kept only inside SplitTest; the other maps are held directly.
        this.splitTest = new SplitTest(variableNames);
        this.placeholderValues = placeholderValues;
        this.publishingCode = publishingCode;
        this.version = 0;
        this.key = null;
    }

    /**
     * Copy constructor behind the with methods: it takes the provider, variables, split test,
     * placeholders and publishing code from base, and the rest from its arguments.
     */
    private EvaluationScope(EvaluationScope base, Map<String, Set<String>> attributes, int version, String key) {
        this.propertyProvider = base.propertyProvider;
        this.variables = base.variables;
        this.attributes = attributes;
        this.splitTest = base.splitTest;
        this.placeholderValues = base.placeholderValues;
        this.publishingCode = base.publishingCode;
        this.version = version;
        this.key = key;
    }

    /** The same scope, for the metadata of the given version. */
    public EvaluationScope withVersion(int version) {
        // scope.withVersion(3).withKey(k) gives version 3 and key k, while the attributes stay
        // those of scope.
        return new EvaluationScope(this, attributes, version, key);
    }

    /** The same scope, with the key that the metadata's rules gave. */
    public EvaluationScope withKey(String key) {
        return new EvaluationScope(this, attributes, version, key);
    }

    /** The same scope, with the string sets that conditions read. */
    public EvaluationScope withAttributes(Map<String, Set<String>> attributes) {
        // Only the attributes change, and the original scope keeps its own map.
        return new EvaluationScope(this, attributes, version, key);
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
        /**
         * Shared by reference with whoever built the scope, since SplitTest does not copy it.
         */
        private final Map<String, Object> variableNames;

        SplitTest(Map<String, Object> variableNames) {
            this.variableNames = variableNames;
        }

        public Map<String, Object> getVariableNames() {
            return variableNames;
        }
    }
}

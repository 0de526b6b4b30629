/*
 * Resolves its name through the scope's property provider, so the value is whatever that provider
 * holds for the id.
 */
package com.apptimize;

/**
 * A condition source that reads a custom property of the app; its id also names a split-test variable.
 */
public class CustomPropertySource extends ConditionSource {
    public CustomPropertySource(String uniqueId) {
        super(uniqueId);
    }

    static String uniqueIdOf(CustomPropertySource source) {
        return source.name;
    }

    @Override
    public Object resolve(EvaluationScope options) {
        return options.getPropertyProvider().get(name);
    }
}

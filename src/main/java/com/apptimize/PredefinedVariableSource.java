/*
 * Resolves a condition variable by looking its name up in the scope's variables. The name alone
 * decides whether the value is ordinal, and the context argument is not kept.
 */
package com.apptimize;

/**
 * A condition source that reads a variable the SDK itself defines, such as a version.
 */
public class PredefinedVariableSource extends ConditionSource {
    // The names of the version variables are hidden strings, like Condition's.
    private static final String VERSION_NAME = "";

    public PredefinedVariableSource(String name, ConfigHolder context) {
        super(name);
    }

    @Override
    public Object resolve(EvaluationScope options) {
        // The name is looked up again on each call, so the value follows the scope passed in.
        return options.getVariables().get(name);
    }

    @Override
    public boolean isOrdinal(EvaluationScope options) {
        // equals on the constant, so a null name gives false.
        return VERSION_NAME.equals(name);
    }
}

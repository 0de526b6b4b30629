/*
 * Resolves by looking up this source's name in the scope's variables map at evaluation time.
 */
package com.apptimize;

/**
 * A condition source that reads a named variable of the scope.
 */
public class VariableSource extends ConditionSource {
    public VariableSource(String name) {
        super(name);
    }

    @Override
    public Object resolve(EvaluationScope options) {
        return options.getVariables().get(name);
    }
}

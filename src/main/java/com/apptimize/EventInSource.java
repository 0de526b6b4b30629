/*
 * Resolves a condition's value as the scope's attribute set under this source's name, or null when
 * that name is absent.
 */
package com.apptimize;

/**
 * A condition source that reads the set of strings the scope holds under a name.
 */
public class EventInSource extends ConditionSource {
    public EventInSource(String name) {
        super(name);
    }

    @Override
    public Object resolve(EvaluationScope options) {
        return options.getAttributes().get(name);
    }
}

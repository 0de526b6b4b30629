/*
 * Resolves a condition's value as the number of strings that the scope's attributes hold under
 * this source's name.
 */
package com.apptimize;

import java.util.Set;

/**
 * A condition source that reads how many strings the scope holds under a name.
 */
public class EventCountSource extends ConditionSource {
    public EventCountSource(String name) {
        super(name);
    }

    @Override
    public Object resolve(EvaluationScope options) {
        Set<String> values = options.getAttributes().get(name);
        // A name with no set gives null, not 0; an empty set gives 0, and a set of three strings
        // gives 3.
        return values == null ? null : values.size();
    }
}

package com.apptimize;

/**
 * One change item of an {@link Event}; it takes its weight from the experiment record that holds it.
 */
public abstract class ConditionHandler {
    private Long weight;

    public void applyWeight(Long weight) {
        this.weight = weight;
    }
}

/*
 * Holds the weight handed down by an experiment record and reports it both as the change value and
 * inside a debug id.
 */
package com.apptimize;

/**
 * One change item of an {@link Event}; it takes its weight from the experiment record that holds it.
 */
public abstract class ChangeItem {
    private Long weight;

    public void applyWeight(Long weight) {
        this.weight = weight;
    }

    /** What the item is known by in the debug log. */
    public Object getId() {
        // Before applyWeight runs, the weight is null, so the id ends in "@null".
        return getClass().getSimpleName() + "@" + weight;
    }

    /** What taking effect on a view tells the client: the weight its record gave it. */
    public Object getChange() {
        return weight;
    }
}

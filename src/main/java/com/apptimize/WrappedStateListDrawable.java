/*
 * Pairs a StateListDrawable with the base's DrawableState and a list of WrappedDrawable entries,
 * so the wrappers can nest as a tree.
 */
package com.apptimize;

import android.graphics.drawable.StateListDrawable;

import java.util.List;

public class WrappedStateListDrawable extends WrappedDrawable {
    final StateListDrawable drawable;
    /**
     * Stored as given: this constructor makes no copy of the list.
     */
    final List<WrappedDrawable> states;

    public WrappedStateListDrawable(DrawableState state, StateListDrawable drawable, List<WrappedDrawable> states) {
        super(state);
        this.drawable = drawable;
        this.states = states;
    }
}

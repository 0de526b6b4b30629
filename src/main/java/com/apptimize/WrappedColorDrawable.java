/*
 * Pairs a plain int color with the DrawableState kept by the base class.
 */
package com.apptimize;

public class WrappedColorDrawable extends WrappedDrawable {
    final int color;

    public WrappedColorDrawable(DrawableState state, int color) {
        super(state);
        this.color = color;
    }
}

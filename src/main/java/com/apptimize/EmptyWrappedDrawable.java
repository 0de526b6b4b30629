/*
 * A WrappedDrawable built around null, standing for no drawable.
 */
package com.apptimize;

/**
 * Stands for a missing Drawable.
 */
public class EmptyWrappedDrawable extends WrappedDrawable {
    public EmptyWrappedDrawable() {
        super(null);
    }
}

/*
 * Captures a copy of a Drawable's bounds and finds the innermost drawable inside nested wrappers.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * The bounds of a view's Drawable, and the drawable that its wrappers (inset, scale, clip...) hold.
 */
public class DrawableState {
    final Rect bounds;

    private DrawableState(Rect bounds) {
        this.bounds = bounds;
    }

    public static DrawableState from(Drawable drawable) {
        // copyBounds returns a new Rect, so later changes to the drawable's bounds do not alter
        // the stored value.
        return new DrawableState(drawable.copyBounds());
    }

    public static Drawable unwrap(Drawable drawable) {
        // An inset around a scale around a bitmap yields the bitmap; a wrapper whose inner
        // drawable is null is returned as it is.
        while (drawable instanceof DrawableWrapper && ((DrawableWrapper) drawable).getDrawable() != null) {
            drawable = ((DrawableWrapper) drawable).getDrawable();
        }
        return drawable;
    }
}

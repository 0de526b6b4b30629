/*
 * Pairs a BitmapDrawable with the DrawableState kept by the WrappedDrawable base.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

public class WrappedBitmapDrawable extends WrappedDrawable {
    final BitmapDrawable drawable;

    public WrappedBitmapDrawable(DrawableState state, BitmapDrawable drawable) {
        super(state);
        this.drawable = drawable;
    }
}

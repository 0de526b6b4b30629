/*
 * Names the unsupported drawable by its runtime class name, which becomes the exception message.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A Drawable of a kind that the SDK does not handle.
 */
public class UnsupportedDrawableException extends PropertyException {
    public UnsupportedDrawableException(Drawable drawable) {
        super(drawable.getClass().getName());
    }
}

/*
 * Base of the wrapper kinds: it keeps only the DrawableState given to it, and each subclass adds
 * its own drawable data.
 */
package com.apptimize;

/**
 * A view's Drawable taken as one of the kinds the SDK handles, with the state of the drawable that held it.
 */
public abstract class WrappedDrawable {
    final DrawableState state;

    WrappedDrawable(DrawableState state) {
        this.state = state;
    }
}

/*
 * Wraps an Android Drawable in a WrappedDrawable picked by the concrete type of the drawable after
 * DrawableState.unwrap, paired with the state captured from the original.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

public class DrawableWrappers {
    public static WrappedDrawable wrapDrawable(Drawable current) {
        try {
            if (current == null) {
                // A null drawable yields an EmptyWrappedDrawable before any state is read.
                return new EmptyWrappedDrawable();
            }
            // State comes from the drawable as given, while the type test uses the unwrapped one.
            DrawableState state = DrawableState.from(current);
            Drawable decorated = DrawableState.unwrap(current);
            if (decorated instanceof BitmapDrawable) {
                return new WrappedBitmapDrawable(state, (BitmapDrawable) decorated);
            } else if (decorated instanceof ColorDrawable) {
                // Only the color value is kept for a ColorDrawable, not the drawable object.
                return new WrappedColorDrawable(state, ((ColorDrawable) decorated).getColor());
            } else if (decorated instanceof StateListDrawable) {
                return new WrappedStateListDrawable(state, (StateListDrawable) decorated, new ArrayList<>());
            } else {
                // Any other type fails with UnsupportedDrawableException; it and every other
                // Throwable leave unchecked and unchanged through sneakyThrow.
                throw new UnsupportedDrawableException(decorated);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

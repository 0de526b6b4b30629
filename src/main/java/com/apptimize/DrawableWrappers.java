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
                return new EmptyWrappedDrawable();
            }
            DrawableState rootViewState = DrawableState.from(current);
            Drawable decorated = DrawableState.unwrap(current);
            if (decorated instanceof BitmapDrawable) {
                return new WrappedBitmapDrawable(rootViewState, (BitmapDrawable) decorated);
            } else if (decorated instanceof ColorDrawable) {
                return new WrappedColorDrawable(rootViewState, ((ColorDrawable) decorated).getColor());
            } else if (decorated instanceof StateListDrawable) {
                return new WrappedStateListDrawable(rootViewState, (StateListDrawable) decorated, new ArrayList<>());
            } else {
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

/*
 * Registers one view binding: a string property named "foreground" whose value goes through the
 * Drawable converter that BackgroundBindings builds from the given loader, and is applied through
 * a MethodRef on View taking a Drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Registers the foreground of views, an image like the background.
 */
final class ForegroundBindings {
    private ForegroundBindings() {
    }

    static void install(ViewHandlerRegistry registry, ImageLoader loader) {
        registry.register(ViewBinding.create("foreground", PropertyJsonType.STRING, BackgroundBindings.drawables(loader),
                MethodRef.of(View.class, Drawable.class, "foreground")));
    }
}

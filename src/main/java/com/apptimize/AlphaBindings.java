/*
 * Registers a view binding named alpha that reads and writes a View's float alpha through its
 * accessor, with a float JSON type and converter.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the opacity of views.
 */
final class AlphaBindings {
    private AlphaBindings() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("alpha", NumberJsonType.FLOAT, new NumberFloatConverter(),
                MethodRef.of(View.class, Float.TYPE, "alpha")));
    }
}

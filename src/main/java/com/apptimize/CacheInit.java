package com.apptimize;

import android.view.View;

/**
 * Registers the visibility of views.
 */
final class CacheInit {
    private CacheInit() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("visibility", NumberModifiers.INTEGER, View.class));
    }
}

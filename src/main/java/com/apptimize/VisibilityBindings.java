/*
 * Registers one binding: an integer property named "visibility", read and written on any View.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the visibility of views.
 */
final class VisibilityBindings {
    private VisibilityBindings() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("visibility", NumberJsonType.INTEGER, View.class));
    }
}

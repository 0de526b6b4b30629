/*
 * Adds one binding that exposes a TextView's error text as JSON text, using an identity
 * CharSequence converter.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Registers the error that a text view shows.
 */
final class ErrorBindings {
    private ErrorBindings() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("error", PropertyJsonType.TEXT, IdentityConverter.of(CharSequence.class),
                MethodRef.of(TextView.class, CharSequence.class, "error")));
    }
}

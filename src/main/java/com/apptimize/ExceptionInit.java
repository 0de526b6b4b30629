package com.apptimize;

import android.widget.TextView;

/**
 * Registers the error that a text view shows.
 */
final class ExceptionInit {
    private ExceptionInit() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("error", Modifiers.TEXT, ClassRef.of(CharSequence.class),
                MethodRef.of(TextView.class, CharSequence.class, "error")));
    }
}

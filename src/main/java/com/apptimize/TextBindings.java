/*
 * Registers a "text" property that reads and writes a TextView's text as a CharSequence, passing
 * values through unchanged.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Registers the text of text views.
 */
final class TextBindings {
    private TextBindings() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("text", PropertyJsonType.TEXT, IdentityConverter.of(CharSequence.class),
                MethodRef.of(TextView.class, CharSequence.class, "text")));
    }
}

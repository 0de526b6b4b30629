package com.apptimize;

import android.widget.TextView;

/**
 * Registers the text of text views.
 */
final class LogInit {
    private LogInit() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("text", Modifiers.TEXT, ClassRef.of(CharSequence.class),
                MethodRef.of(TextView.class, CharSequence.class, "text")));
    }
}

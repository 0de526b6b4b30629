package com.apptimize;

import android.view.View;

/**
 * Registers the content description of views, the label that accessibility services read.
 */
final class AnalyticsInit {
    private AnalyticsInit() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("contentDescription", Modifiers.TEXT, ClassRef.of(CharSequence.class),
                MethodRef.of(View.class, CharSequence.class, "contentDescription")));
    }
}

/*
 * Adds to the registry one view binding named contentDescription, typed as JSON text, whose
 * CharSequence values pass through an identity converter.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the content description of views, the label that accessibility services read.
 */
final class ContentDescriptionBindings {
    private ContentDescriptionBindings() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("contentDescription", PropertyJsonType.TEXT, IdentityConverter.of(CharSequence.class),
                MethodRef.of(View.class, CharSequence.class, "contentDescription")));
    }
}

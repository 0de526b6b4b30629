package com.apptimize;

import android.view.View;

/**
 * Registers whether views are enabled.
 */
final class ShareInit {
    private ShareInit() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("enabled", Modifiers.PROPERTY, ClassRef.of(Boolean.class),
                MethodRef.of(View.class, Boolean.TYPE, "enabled")));
    }
}

/*
 * Adds one binding to the registry that exposes a View's enabled flag as a JSON boolean, using an
 * identity Boolean converter.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers whether views are enabled.
 */
final class EnabledBindings {
    private EnabledBindings() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("enabled", PropertyJsonType.BOOLEAN, IdentityConverter.of(Boolean.class),
                MethodRef.of(View.class, Boolean.TYPE, "enabled")));
    }
}

package com.apptimize;

import android.view.View;

/**
 * Registers the opacity of views.
 */
final class NetworkInit {
    private NetworkInit() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("alpha", NumberModifiers.FLOAT, new NumberFloatConverter(),
                MethodRef.of(View.class, Float.TYPE, "alpha")));
    }
}

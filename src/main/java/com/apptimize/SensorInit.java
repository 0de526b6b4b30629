package com.apptimize;

import android.view.View;

/**
 * Registers the rotation of views.
 */
final class SensorInit {
    private SensorInit() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("rotation", NumberModifiers.FLOAT, new NumberFloatConverter(),
                MethodRef.of(View.class, Float.TYPE, "rotation")));
    }
}

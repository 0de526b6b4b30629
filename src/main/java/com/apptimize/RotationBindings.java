/*
 * A static helper with a private constructor. install adds one binding, named "rotation", that
 * reads and writes View's float rotation through a float JSON type and NumberFloatConverter.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the rotation of views.
 */
final class RotationBindings {
    private RotationBindings() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("rotation", NumberJsonType.FLOAT, new NumberFloatConverter(),
                MethodRef.of(View.class, Float.TYPE, "rotation")));
    }
}

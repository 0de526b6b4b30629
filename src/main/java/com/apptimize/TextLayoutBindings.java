/*
 * Registers three integer properties on the given registry: text style through TextStyleProperty,
 * and horizontal and vertical gravity through the two TextGravity values.
 */
package com.apptimize;

/**
 * Registers the style and the gravity of text views.
 */
final class TextLayoutBindings {
    private TextLayoutBindings() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("textStyle", NumberJsonType.INTEGER, new TextStyleProperty()));
        registry.register(ViewBinding.create("horizontalGravity", NumberJsonType.INTEGER, TextGravity.HORIZONTAL));
        registry.register(ViewBinding.create("verticalGravity", NumberJsonType.INTEGER, TextGravity.VERTICAL));
    }
}

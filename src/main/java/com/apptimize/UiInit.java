package com.apptimize;

/**
 * Registers the style and the gravity of text views.
 */
final class UiInit {
    private UiInit() {
    }

    static void install(ViewHandlerRegistry registry) {
        registry.register(ViewBinding.create("textStyle", NumberModifiers.INTEGER, new TextStyleProperty()));
        registry.register(ViewBinding.create("horizontalGravity", NumberModifiers.INTEGER, TextGravity.START));
        registry.register(ViewBinding.create("verticalGravity", NumberModifiers.INTEGER, TextGravity.END));
    }
}

/*
 * Registers a float "textSize" property whose value is in scaled pixels, using the given Resources
 * to convert the pixel size a TextView reports.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Registers the view properties whose values depend on the resources: the text size, in sp.
 */
final class TextSizeBindings {
    private TextSizeBindings() {
    }

    static void install(ViewHandlerRegistry registry, final Resources resources) {
        registry.register(ViewBinding.create("textSize", NumberJsonType.FLOAT, new NumberFloatConverter(),
                new ViewProperty<Float, TextView>() {
                    @Override
                    public Class<TextView> getViewClass() {
                        return TextView.class;
                    }

                    @Override
                    public Method getSetterMethod() throws NoSuchMethodException {
                        // The reflected setter handed to the registry; the one-argument
                        // setTextSize takes its value in sp.
                        return TextView.class.getMethod("setTextSize", float.class);
                    }

                    @Override
                    public void applyValue(TextView view, Float value) {
                        view.setTextSize(value);
                    }

                    @Override
                    public Float readValue(TextView view) {
                        // getTextSize returns pixels, so dividing by scaledDensity gives sp to
                        // match applyValue: with scaledDensity 2.0, a 32 px size reads back as 16.
                        return view.getTextSize() / resources.getDisplayMetrics().scaledDensity;
                    }
                }));
    }
}

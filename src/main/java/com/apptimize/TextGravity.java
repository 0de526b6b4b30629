/*
 * Exposes a TextView's horizontal or vertical gravity as a separate integer view property, reading
 * and writing only the bits under one mask so the other axis is kept.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

public abstract class TextGravity implements ViewProperty<Integer, TextView> {
    public static final TextGravity HORIZONTAL = new HorizontalTextGravity();
    public static final TextGravity VERTICAL = new VerticalTextGravity();

    static void setGravityBits(TextView textView, int gravity, int mask) {
        // Bits outside the mask are kept and those inside replaced; with mask 0x0F, current 0x35
        // and value 0x03 the result is 0x30 | 0x03 = 0x33.
        textView.setGravity((textView.getGravity() & ~mask) | (gravity & mask));
    }

    private final int mask;

    TextGravity(int mask) {
        this.mask = mask;
    }

    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        // The reflected setter replaces the whole gravity, whereas applyValue only changes the
        // masked bits.
        return TextView.class.getMethod("setGravity", int.class);
    }

    @Override
    public void applyValue(TextView textView, Integer value) {
        setGravityBits(textView, value, mask);
    }

    @Override
    public Integer readValue(TextView textView) {
        return textView.getGravity() & mask;
    }

    /** The horizontal gravity bits. */
    private static final class HorizontalTextGravity extends TextGravity {
        HorizontalTextGravity() {
            super(Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        }
    }

    /** The vertical gravity bits. */
    private static final class VerticalTextGravity extends TextGravity {
        VerticalTextGravity() {
            super(Gravity.VERTICAL_GRAVITY_MASK);
        }
    }
}

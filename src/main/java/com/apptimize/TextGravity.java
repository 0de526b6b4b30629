package com.apptimize;

import android.widget.TextView;

public abstract class TextGravity implements ViewProperty<Integer, TextView> {
    public static final TextGravity START = new StartTextGravity();
    public static final TextGravity END = new EndTextGravity();

    static void setGravityBits(TextView textView, int gravity, int mask) {
        textView.setGravity((textView.getGravity() & ~mask) | (gravity & mask));
    }
}

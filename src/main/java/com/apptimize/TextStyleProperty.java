/*
 * Exposes a TextView's typeface style as an Integer property that matches the Typeface style
 * constants. applyValue sets the style on top of the view's current typeface, and readValue works
 * the style out from both the typeface and the text paint. getSetterMethod finds, by reflection, a
 * public TextView method that takes a Typeface and an int, under the name held in methodName.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TextStyleProperty implements ViewProperty<Integer, TextView> {

    /**
     * Decoded once at class load; if TextView has no public method by this name with these
     * parameters, getSetterMethod passes the NoSuchMethodException to its caller.
     */
    private static final String methodName = decode("");

    // Strings are stored XOR-masked and unmasked once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters by position, so position 7 uses the same key
            // as position 2.
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    @Override
    public Class<TextView> getViewClass() { return TextView.class; }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        return TextView.class.getMethod(methodName, Typeface.class, int.class);
    }

    @Override
    public void applyValue(TextView textView, Integer value) {
        // Android's setTypeface(Typeface, int) can fake a missing bold or italic through the paint
        // (fake bold, text skew), which is why styleOf also checks the paint.
        textView.setTypeface(textView.getTypeface(), value);
    }

    @Override
    public Integer readValue(TextView textView) {
        return styleOf(textView);
    }

    private static int styleOf(TextView textView) {
        Typeface typeface = textView.getTypeface();
        // A null typeface reads as NORMAL even if the paint has fake bold or skew set.
        if (typeface == null) return Typeface.NORMAL;
        // For example, a regular typeface whose paint has fake bold and zero skew gives isBold
        // true and isItalic false, so the result is BOLD.
        boolean isBold = typeface.isBold() || textView.getPaint().isFakeBoldText();
        boolean isItalic = typeface.isItalic() || textView.getPaint().getTextSkewX() != 0;
        if (!isBold && !isItalic) {
            return Typeface.NORMAL;
        } else if (isBold && !isItalic) {
            return Typeface.BOLD;
        } else if (!isBold && isItalic) {
            return Typeface.ITALIC;
        } else {
            return Typeface.BOLD_ITALIC;
        }
    }

}

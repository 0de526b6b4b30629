/*
 * Date subclass whose toString tries Date's standard form first. On any Exception or
 * AssertionError it formats with SimpleDateFormat, using a pattern from a string table decoded
 * once at class load, and returns an empty string if that also fails. Outside the class, instances
 * come only through the package-visible constructor taking a Long and an AccessTag, and the tag is
 * ignored.
 */
package com.apptimize;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A Date whose string form falls back to a SimpleDateFormat pattern when the default one fails.
 */
class SafeDate extends Date {

    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {"", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles with period five over character positions, and XOR with the same
                // mask restores the input.
                switch (j % 5) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 118;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            // Interned so each decoded entry shares the pooled String instance.
            STRINGS[i] = new String(chars).intern();
        }
    }

    private SafeDate() {
        super();
    }

    private SafeDate(Long timeMillis) {
        // Unboxing a null Long here throws NullPointerException.
        super(timeMillis.longValue());
    }

    @Override
    public String toString() {
        String text = "";
        try {
            // DebugSwitches.forceFormat sends every call down the SimpleDateFormat path by
            // throwing before super.toString runs.
            if (DebugSwitches.forceFormat) {
                throw new AssertionError(STRINGS[0]);
            }
            text = super.toString();
        } catch (AssertionError|Exception e1) {
            try {
                // A new SimpleDateFormat is built on each call, so no formatter instance is shared
                // between threads.
                text = new SimpleDateFormat(STRINGS[1]).format(this);
            } catch (AssertionError|Exception e2) {
                // Falls back to the empty string.
            }
        }
        return text;
    }

    SafeDate(Long timeMillis, AccessTag unused) {
        this(timeMillis);
    }
}

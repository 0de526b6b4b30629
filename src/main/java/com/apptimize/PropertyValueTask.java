package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * Reads one bound property's value from a view and stores it in the tracker's overrides under that
 * binding. If getValue throws a JSONException or PropertyException, the error is logged as a
 * warning and nothing is stored for that run. The warning text is one of two fixed prefixes
 * followed by the property name.
 */
class PropertyValueTask extends DebugFlags {


    final ViewTracker tracker;
    final ViewBinding property;
    final View view;

    PropertyValueTask(final ViewTracker tracker, final ViewBinding property, final View view)
    {
        this.tracker = tracker;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            tracker.overrides.put(property, property.getValue(view));
        }
        catch (JSONException exc) {
            // Index 0 prefixes JSON failures and index 1 prefixes property failures. The property
            // name is appended straight after the prefix.
            ApptimizeLog.warningForced(ViewTracker.TAG, errorMessages[0] + property.getName(), exc);
        }
        catch (PropertyException exc) {
            ApptimizeLog.warningForced(ViewTracker.TAG, errorMessages[1] + property.getName(), exc);
        }
    }

    private static final String[] errorMessages = { decode(""), decode("") };

    // XOR-decodes an obfuscated string literal
    private static String decode(final String encoded)
    {
        // Each character is XORed with the key for i % 5, so the five keys repeat along the
        // string. The result is interned.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

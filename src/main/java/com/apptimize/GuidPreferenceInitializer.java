/*
 * Provides a persisted random guid through a preference migration. It reads a stored string into
 * an AtomicReference shared with whoever created it. When nothing is stored, or the stored value
 * is not a string, it generates a UUID and queues it on the editor. The queued write only reaches
 * storage once the caller commits the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class GuidPreferenceInitializer implements PreferenceMigration {
    /**
     * Shared with the creator, which reads the guid from it after migratePreferences runs.
     */
    final AtomicReference fakeGuid;
    private final static String[] strings;

    GuidPreferenceInitializer(AtomicReference fakeGuid) {
        this.fakeGuid = fakeGuid;
    }

    @Override
    public void migratePreferences(SharedPreferences preferences, SharedPreferences.Editor editor) {
        try {
            fakeGuid.set(preferences.getString(strings[0], null));
        } catch (ClassCastException e) {
            // A value of another type under the key is no guid.
            fakeGuid.set(null);
        }
        // If guid is null here, set a new guid
        if(fakeGuid.get() == null) {
            fakeGuid.set(UUID.randomUUID().toString());
            // The cast cannot fail because a String was set on the line above.
            editor.putString(strings[1], (String) fakeGuid.get());
        }
    }

    static {
        // Runs at class initialisation, so the keys are ready before any migration call.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles by position; for example, index 7 gives 7 % 5 = 2 and so key 38. XOR
            // is its own inverse, so the same routine both encodes and decodes.
            switch (index % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical String instance for this content.
        return new String(chars).intern();
    }
}

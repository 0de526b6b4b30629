/*
 * Installs hooks on ViewGroup methods that take a single View argument, all sharing one
 * NodeRefresher built around this instance, as soon as it is constructed. The methods are looked
 * up by name from a decoded string table, and a different pair is chosen for SDK levels below M.
 * Installation runs only when SdkFlags.tryStartHelper succeeds, and SdkFlags.stopHelper then
 * follows in a finally block. A failed method lookup is logged as a warning.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewHierarchyHook {

    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {"", "", "", "", ""};
        STRINGS = new String[encoded.length];
        // Each character is XORed with a mask picked by its index modulo 5, and the resulting
        // string is interned.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 97;
                        break;
                    case 2:
                        mask = 27;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    default:
                        mask = 97;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            STRINGS[i] = new String(chars).intern();
        }
    }

    static final String TAG = ViewHierarchyHook.class.getSimpleName();

    ViewNodeFactory nodeFactory;
    ActivityDispatcher dispatcher;

    public ViewHierarchyHook(ViewNodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
        // The dispatcher is read from the factory once here; later changes to the factory's
        // dispatcher are not picked up.
        this.dispatcher = nodeFactory.getDispatcher();
        // Hooks are installed from the constructor, so both fields must be assigned first;
        // NodeRefresher receives this before construction finishes.
        installHooks();
    }

    private void installHooks() {
        // When tryStartHelper returns false, nothing is hooked and stopHelper is not called.
        if (SdkFlags.tryStartHelper()) {
            try {
                // One refresher instance serves every hooked method.
                NodeRefresher notifyDirty = new NodeRefresher(this, null);

                // Below M the first pair of method names is hooked in place of the pair used on
                // newer levels.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    SdkFlags.registerIfNotHooked(ViewGroup.class.getDeclaredMethod(STRINGS[3], View.class), notifyDirty);
                    SdkFlags.registerIfNotHooked(ViewGroup.class.getDeclaredMethod(STRINGS[0], View.class), notifyDirty);

                    if (!DebugFlags.flag) {
                        return;
                    }
                }
                SdkFlags.registerIfNotHooked(ViewGroup.class.getDeclaredMethod(STRINGS[2], View.class), notifyDirty);
                SdkFlags.registerIfNotHooked(ViewGroup.class.getDeclaredMethod(STRINGS[1], View.class), notifyDirty);
            } catch (NoSuchMethodException e) {
                // A failed lookup ends the block, so registrations after the failing one in the
                // same branch are never attempted.
                ApptimizeLog.warning(TAG, STRINGS[4], e);
            } finally {
                SdkFlags.stopHelper();
            }
        }
    }
}

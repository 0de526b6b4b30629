/*
 * Delivers one set of metadata state flags to the client's registered metadata listeners: on run
 * it logs a fixed debug message, then walks client.metadataListeners and calls
 * onMetadataStateChanged with the stored EnumSet. SdkFlags.mode is read once up front; when it is
 * nonzero only the first listener is notified. The message is built once in the static initializer
 * by rewriting a character array in place.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.Iterator;

class MetadataStateNotifier extends DebugFlags
{
    final ApptimizeClient client;
    final EnumSet metadataStateFlags;
    private static final String LOG_MESSAGE;

    // Decodes the XOR-obfuscated string constant.
    static
    {
        // Each character is XORed with 27, 40, 17, 123 or 9, chosen by index % 5, one character
        // per outer pass; index 4 uses 9 and index 10 wraps back to 27.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int phase;
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        while (true) {
            if (phase == 0) {
                char[] target = buffer;
                int position = index;
                while (true) {
                    char ch = target[position];
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 27;
                            break;
                        case 1:
                            key = 40;
                            break;
                        case 2:
                            key = 17;
                            break;
                        case 3:
                            key = 123;
                            break;
                        default:
                            key = 9;
                            break;
                    }
                    target[position] = (char) (ch ^ key);
                    index++;
                    if (limit != 0) {
                        break;
                    }
                    target = buffer;
                    position = limit;
                }
                phase = 1;
                continue;
            }
            // The interned result is assigned only after index reaches the length, so the field
            // holds fully rewritten text.
            if (limit <= index) {
                String decoded = new String(buffer).intern();
                LOG_MESSAGE = decoded;
                break;
            }
            phase = 0;
        }
    }

    MetadataStateNotifier(ApptimizeClient client, EnumSet metadataStateFlags)
    {

        this.client = client;
        this.metadataStateFlags = metadataStateFlags;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run()
    {
        // Read into a local once, so a change to SdkFlags.mode during the loop does not alter how
        // many listeners are called.
        int mode = SdkFlags.mode;
        MethodTracer.logDebug(LOG_MESSAGE);

        // With no listeners the loop body never runs, but the debug message has already been
        // logged.
        for (Iterator iterator = client.metadataListeners.iterator(); iterator.hasNext();) {

            // Listeners are held untyped and cast here; an element of another type would throw
            // ClassCastException and end the loop.
            Apptimize.MetadataStateChangedListener metadataStateChangedListener = (Apptimize.MetadataStateChangedListener) iterator.next();
            metadataStateChangedListener.onMetadataStateChanged(metadataStateFlags);

            // Example: with mode 0 and three listeners all three are called; with mode 1 the loop
            // breaks after the first.
            if (mode != 0)
            {
                break;
            }
        }
    }
}

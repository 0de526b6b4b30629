/*
 * Tells each metadata-state listener that the SDK came to the foreground and passes along whether
 * a metadata refresh will follow. A debug trace is logged first, and the listener list is walked
 * on the thread that runs this task.
 */
package com.apptimize;

class ForegroundNotifier extends DebugFlags {
    private static final String foregroundMessage;

    // XOR-decodes the obfuscated message
    static {
        // Character i is XORed with the key selected by i % 5 before the string is interned.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        foregroundMessage = new String(chars).intern();
    }

    final boolean willRefreshMetadata;
    final ApptimizeClient client;

    ForegroundNotifier(ApptimizeClient client, boolean willRefreshMetadata) {
        this.client = client;
        this.willRefreshMetadata = willRefreshMetadata;
    }

    @Override
    public void run() {
        int breakFlag = Flags.breakFlag;
        MethodTracer.logDebug(foregroundMessage);

        // Flags.breakFlag is read once before the loop; if it is nonzero, iteration stops after
        // the first listener.
        for (Apptimize.MetadataStateChangedListener listener : client.metadataListeners) {
            listener.onApptimizeForegrounded(this.willRefreshMetadata);
            if (breakFlag != 0) {
                break;
            }
        }
    }
}

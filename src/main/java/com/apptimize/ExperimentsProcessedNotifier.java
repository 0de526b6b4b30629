/*
 * Notifies experiments-processed listeners at most once for each value of the client's processed
 * counter. While holding a lock on this task it compares processedCounter with
 * lastNotifiedCounter. If they are equal, that count was already reported, so it logs and returns.
 * Otherwise it stores the new count, logs, and then calls the registered listeners outside the
 * lock.
 */
package com.apptimize;

class ExperimentsProcessedNotifier extends DebugFlags {
    private static final String[] messages;

    // XOR-decodes the obfuscated messages
    static {
        // Each string is decoded in place by XORing character i with one of five fixed keys chosen
        // by i % 5, and the result is interned.
        String[] encoded = { "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 105;
                        break;
                    case 1:
                        key = 11;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 61;
                        break;
                    default:
                        key = 25;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        messages = decoded;
    }

    final ApptimizeClient client;

    ExperimentsProcessedNotifier(ApptimizeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        int breakFlag = Flags.breakFlag;
        // The lock is this notifier instance, so the check-then-set on lastNotifiedCounter is
        // atomic only among callers that share this object.
        synchronized (this) {
            int current = client.processedCounter.get();
            if (current == client.lastNotifiedCounter.get()) {
                ApptimizeLog.debugLocal(ApptimizeClient.TAG, messages[3] + current + messages[2] + client.environment.getConfig().getIdentifier());
                return;
            }

            client.lastNotifiedCounter.set(current);
            ApptimizeLog.debugLocal(ApptimizeClient.TAG, messages[0] + current + messages[4] + client.environment.getConfig().getIdentifier());
        }

        MethodTracer.logDebug(messages[1]);

        // Listeners run after the lock is released; Flags.breakFlag is read once at the start, and
        // when it is nonzero the loop ends after the first listener.
        for (Apptimize.OnExperimentsProcessedListener listener : client.experimentsProcessedListeners) {
            listener.onExperimentsProcessed();
            if (breakFlag != 0) {
                break;
            }
        }
    }
}

/*
 * Logs the app key with a prefix. It then asks manager.store.checkRegistration with the manager's
 * version, key and device id, passing a RegistrationResultHandler bound to this task. The prefix
 * is built once, in the static block.
 */
package com.apptimize;

class RegistrationCheckTask extends DebugFlags {
    private static final String logPrefix;

    // XOR-decodes the obfuscated prefix
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The value is chosen by position mod 5, and the cycle restarts every five characters.
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal text shares a single String instance.
        logPrefix = new String(chars).intern();
    }

    final RegistrationRunnable registration;

    RegistrationCheckTask(RegistrationRunnable registration) {
        this.registration = registration;
    }

    @Override
    public void run() {
        // String concatenation logs a null appKey as "null".
        ApptimizeLog.debug(ApptimizeManager.TAG, logPrefix + this.registration.manager.appKey);
        // The handler keeps this task, which is how the answer finds its way back to
        // registration.manager.
        this.registration.manager.store.checkRegistration(this.registration.manager.appVersion, this.registration.manager.appKey, this.registration.manager.deviceId, new RegistrationResultHandler(this));
    }
}

/*
 * Applies a new user id to the session uploader. When the SDK settings report enabled, it calls
 * the uploader's ensureHandlerThread and emits a session change for the id. Otherwise it queues
 * the id on the SDK manager under a fixed tag.
 */
package com.apptimize;

class UserIdSetTask extends DebugFlags {
    private static final String userTag;

    // XOR-decodes the obfuscated tag
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        userTag = new String(chars).intern();
    }

    final SessionEventUploader uploader;
    final String userId;

    UserIdSetTask(SessionEventUploader uploader, String userId) {
        this.uploader = uploader;
        this.userId = userId;
    }

    @Override
    public void run() {
        if (uploader.sdkManager.environment.getSettings().isEnabled()) {
            uploader.ensureHandlerThread();
            uploader.emitSessionChange(this.userId);
            // The task returns here when Flags.breakFlag is zero; a nonzero flag lets the enabled
            // path also fall through to the enqueue below.
            if (Flags.breakFlag == 0) {
                return;
            }
        }
        uploader.sdkManager.enqueue(userTag, this.userId);
    }
}

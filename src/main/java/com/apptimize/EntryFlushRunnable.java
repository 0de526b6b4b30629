/*
 * Routes one built entry either straight to the session event uploader or into the SDK manager's
 * queue, depending on whether the environment's settings report enabled at run time. When enabled,
 * the uploader's handler thread is ensured before recordEvent gets the builder and flusher; when
 * disabled, the same pair is enqueued with a fixed label. The label is built once per class load
 * in the static initializer.
 */
package com.apptimize;

class EntryFlushRunnable extends DebugFlags
{
    final SessionEventUploader uploader;
    final EntryBuilder builder;
    final UploadTiming flusher;
    private static final String ENTRY_LABEL;

    // Decodes the XOR-obfuscated string constant.
    static
    {
        // Each character is XORed in place with 111, 91, 17, 72 or 68, chosen by index % 5, one
        // character per outer pass; e.g. index 3 uses 72 and index 9 (9 % 5 = 4) uses 68.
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
                            key = 111;
                            break;
                        case 1:
                            key = 91;
                            break;
                        case 2:
                            key = 17;
                            break;
                        case 3:
                            key = 72;
                            break;
                        default:
                            key = 68;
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
            // Only once index has reached the length does the rewritten array become the interned
            // label.
            if (limit <= index) {
                String decoded = new String(buffer).intern();
                ENTRY_LABEL = decoded;
                break;
            }
            phase = 0;
        }
    }

    EntryFlushRunnable(SessionEventUploader sessionEventUploader, EntryBuilder builder, UploadTiming flusher)
    {

        this.uploader = sessionEventUploader;
        this.builder = builder;
        this.flusher = flusher;
    }

    @Override
    public void run()
    {
        if (uploader.sdkManager.environment.getSettings().isEnabled())
        {
            // ensureHandlerThread is called before recordEvent on every enabled run, keeping that
            // order.
            uploader.ensureHandlerThread();
            uploader.recordEvent(builder, flusher);
            // With Flags.breakFlag at 0 an enabled run stops after recording; any other value
            // falls through and also enqueues the same builder and flusher.
            if (Flags.breakFlag == 0)
            {
                return;
            }
        }

        // Reached when settings are disabled, or after recording when breakFlag is nonzero; the
        // entry is queued under the fixed label.
        uploader.sdkManager.enqueue(ENTRY_LABEL, builder, flusher);
    }

}

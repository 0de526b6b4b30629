/*
 * Reports an unenrollment from a test to one listener: on run it writes a fixed debug message,
 * then calls onUnenrolledInTest with the stored test info and reason. The message is built once in
 * the static initializer, which rewrites a character array in place and interns the result.
 */
package com.apptimize;

class UnenrolledNotifier extends DebugFlags
{
    final ApptimizeClient client;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;
    private static final String LOG_MESSAGE;

    // Decodes the XOR-obfuscated string constant.
    static
    {
        // Each character is XORed with 84, 76, 13, 14 or 63, chosen by index % 5; phase 1 checks
        // whether all characters are done and phase 0 rewrites one.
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
                    // Example: index 12 gives 12 % 5 = 2, so that character is XORed with 13;
                    // index 4 uses 63.
                    switch (index % 5) {
                        case 0:
                            key = 84;
                            break;
                        case 1:
                            key = 76;
                            break;
                        case 2:
                            key = 13;
                            break;
                        case 3:
                            key = 14;
                            break;
                        default:
                            key = 63;
                            break;
                    }
                    target[position] = (char) (ch ^ key);
                    index++;
                    // limit is the array length and is nonzero whenever a character is rewritten,
                    // so the inner loop exits after one character.
                    if (limit != 0) {
                        break;
                    }
                    target = buffer;
                    position = limit;
                }
                phase = 1;
                continue;
            }
            if (limit <= index) {
                // Assigned only after every index below the length has been rewritten.
                String decoded = new String(buffer).intern();
                LOG_MESSAGE = decoded;
                break;
            }
            phase = 0;
        }
    }

    UnenrolledNotifier(ApptimizeClient client, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason)
    {

        this.client = client;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run()
    {

        // The debug line is written before the listener runs, so it is logged even if the callback
        // throws; the reason is passed through unchanged.
        MethodTracer.logDebug(LOG_MESSAGE);
        listener.onUnenrolledInTest(testInfo, reason);
    }

}

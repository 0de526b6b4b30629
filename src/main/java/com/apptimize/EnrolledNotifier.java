/*
 * Reports an enrollment in a test to one listener: on run it writes a fixed debug message, then
 * calls onEnrolledInTest with the stored test info. The message is built once in the static
 * initializer, which rewrites a character array in place and interns the result.
 */
package com.apptimize;

class EnrolledNotifier extends DebugFlags
{
    final ApptimizeClient client;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    private static final String LOG_MESSAGE;

    // Decodes the XOR-obfuscated string constant.
    static
    {
        // Each character is XORed with a key picked by its position modulo 5; the loop alternates
        // phase 1, which checks whether all characters are done, and phase 0, which rewrites one
        // character.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int phase;
        // The starting phase only decides whether the first step rewrites or checks; either way
        // every index below the length is rewritten before the string is built.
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
                    // Example: the character at index 7 has 7 % 5 = 2, so it is XORed with 92;
                    // index 5 wraps back to key 115.
                    switch (index % 5) {
                        case 0:
                            key = 115;
                            break;
                        case 1:
                            key = 41;
                            break;
                        case 2:
                            key = 92;
                            break;
                        case 3:
                            key = 80;
                            break;
                        default:
                            key = 29;
                            break;
                    }
                    target[position] = (char) (ch ^ key);
                    index++;
                    // limit is the array length and is nonzero whenever a character is rewritten,
                    // so the inner loop exits after exactly one character.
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
                // Interning makes the field share the canonical String instance for equal text.
                String decoded = new String(buffer).intern();
                LOG_MESSAGE = decoded;
                break;
            }
            phase = 0;
        }
    }

    EnrolledNotifier(ApptimizeClient client, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo)
    {

        this.client = client;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run()
    {

        // The debug line is written before the listener runs, so it is logged even if the callback
        // throws.
        MethodTracer.logDebug(LOG_MESSAGE);
        listener.onEnrolledInTest(testInfo);
    }

}

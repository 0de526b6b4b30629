/*
 * Starts a registration check: on run it passes a RegistrationCheckTask built from this object to
 * ThreadHelper.executeNamed under the manager's tag and a fixed task name. The name is built once
 * in the static initializer by a position-keyed XOR over a character array.
 */
package com.apptimize;

class RegistrationRunnable extends DebugFlags
{
    final ApptimizeManager manager;
    private static final String TASK_NAME;

    // Decodes the XOR-obfuscated string constant.
    static
    {
        // Keys 112, 100, 37, 10 and 50 apply by index % 5; e.g. index 8 gives 8 % 5 = 3 and key
        // 10. Phase 1 checks for completion and phase 0 rewrites the next character.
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
                            key = 112;
                            break;
                        case 1:
                            key = 100;
                            break;
                        case 2:
                            key = 37;
                            break;
                        case 3:
                            key = 10;
                            break;
                        default:
                            key = 50;
                            break;
                    }
                    target[position] = (char) (ch ^ key);
                    index++;
                    // The array length is nonzero whenever a character is being rewritten, so
                    // exactly one character is done per outer pass.
                    if (limit != 0) {
                        break;
                    }
                    target = buffer;
                    position = limit;
                }
                phase = 1;
                continue;
            }
            // Once index reaches the length the array is turned into the interned task name and
            // the loop ends.
            if (limit <= index) {
                String decoded = new String(buffer).intern();
                TASK_NAME = decoded;
                break;
            }
            phase = 0;
        }
    }

    RegistrationRunnable(ApptimizeManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        // The check task receives this runnable, through which it can reach the stored manager.
        ThreadHelper.executeNamed(ApptimizeManager.TAG, new RegistrationCheckTask(this), TASK_NAME);
    }
}

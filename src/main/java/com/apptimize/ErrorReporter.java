/*
 * Logs one fixed pair of strings through ApptimizeLog.info each time report() is called; both
 * strings are built once, at class load, by XORing every character with a key that cycles over
 * five values by position.
 */
package com.apptimize;

public class ErrorReporter implements Reporter {
    public static int count = 0;
    private static final String[] messages;

    // Decodes the XOR-obfuscated messages.
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                // The key depends on position mod 5, so index 7 uses 7 % 5 = 2 and key 86, and the
                // cycle repeats every five characters.
                switch (index % 5) {
                    case 0:
                        key = 14;
                        break;
                    case 1:
                        key = 113;
                        break;
                    case 2:
                        key = 86;
                        break;
                    case 3:
                        key = 95;
                        break;
                    default:
                        key = 43;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        messages = decoded;
    }

    @Override
    public void report() {
        ApptimizeLog.info(messages[0], messages[1]);
    }
}

/*
 * Parses a status line into a numeric code and a reason phrase and prints it back as code, space,
 * phrase. parse takes one of two prefixes, then three characters read as an integer, then either
 * the end or a space and the phrase; each mismatch raises ProtocolException, which reaches the
 * caller through sneakyThrow although parse declares no checked exception. A null line gives null.
 */
package com.apptimize;

import java.net.ProtocolException;

/**
 * A status line made of a three-digit code and a reason phrase.
 */
public final class StatusLine {
    public final int statusCode;
    public final String reasonPhrase;
    private static final String[] messages;

    // Decodes the XOR-obfuscated messages.
    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 116;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 116;
                        break;
                    case 3:
                        key = 102;
                        break;
                    default:
                        key = 77;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        messages = decoded;
    }

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }


    public static StatusLine parse(String statusLine) {
        try {
            int flag = Flags.breakFlag;
            if (statusLine == null) {
                return null;
            }
            // The code follows either a 9-character or a 4-character prefix.
            int codeStart;
            if (statusLine.startsWith(messages[6])) {
                // The longer prefix must be followed by a space at index 8, so the code starts
                // right after it at 9.
                if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                    throw new ProtocolException(messages[5] + statusLine);
                }
                codeStart = 9;
            } else if (statusLine.startsWith(messages[2])) {
                codeStart = 4;
            } else {
                throw new ProtocolException(messages[4] + statusLine);
            }
            if (flag != 0) {
                throw new ProtocolException(messages[4] + statusLine);
            }
            // Three characters are needed for the code: with codeStart 4, a 6-character line fails
            // because 6 < 7.
            if (statusLine.length() < codeStart + 3) {
                throw new ProtocolException(messages[3] + statusLine);
            }
            int statusCode;
            try {
                // Integer.parseInt also accepts a leading sign, so a code field such as "+20"
                // yields 20.
                statusCode = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
            } catch (NumberFormatException e) {
                throw new ProtocolException(messages[1] + statusLine);
            }
            String reasonPhrase = "";
            if (statusLine.length() > codeStart + 3) {
                if (statusLine.charAt(codeStart + 3) != ' ') {
                    throw new ProtocolException(messages[0] + statusLine);
                }
                // Skips the separating space; with codeStart 4 the phrase starts at index 8.
                reasonPhrase = statusLine.substring(codeStart + 4);
            }
            return new StatusLine(statusCode, reasonPhrase);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(statusCode);
        // parse always sets a non-null phrase, so an empty one prints as the code followed by a
        // trailing space, such as "200 ".
        if (reasonPhrase != null) {
            result.append(' ').append(reasonPhrase);
        }

        return result.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes the cast to T at run time, so any Throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw, since this never returns.
        throw (T) thrown;
    }

}

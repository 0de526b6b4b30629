/*
 * Provides Base64 encoding and decoding of whole arrays by pushing the bytes through a
 * Base64OutputStream into a memory buffer. The static helpers encode3to4 and decode4to3 convert
 * single blocks using the alphabet and its reverse lookup table. The options value selects the
 * direction, with the ENCODE bit meaning encode.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Standard Base64 (RFC 4648) block helpers behind {@link Base64OutputStream}.
 * Option bits: ENCODE = 1, DO_BREAK_LINES = 8.
 */
final class Base64Codec {
    static final int ENCODE = 1;

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    // Index of each character in ALPHABET; -1 for the padding '=', -5 for white space, -9 otherwise.
    private static final byte[] DECODABET = new byte[128];

    static {
        // Every byte starts as invalid (-9); alphabet characters, padding and white space then
        // overwrite their own slots.
        java.util.Arrays.fill(DECODABET, (byte) -9);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODABET[ALPHABET[i]] = (byte) i;
        }
        DECODABET['='] = -1;
        DECODABET[' '] = DECODABET['\n'] = DECODABET['\r'] = DECODABET['\t'] = -5;
    }

    private Base64Codec() {
    }

    /**
     * Returns the same table whatever options are given.
     */
    static byte[] getDecodabet(int options) {
        return DECODABET;
    }

    /** Encodes the first numSigBytes (1 to 3) of threeBytes into b4, padded with '='. */
    static byte[] encode3to4(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
        int bits = 0;
        for (int i = 0; i < 3; i++) {
            // Packs up to three bytes into 24 bits and fills missing bytes with zero. The mask
            // 0xff stops negative bytes from sign-extending. Example: "M" (0x4D) with numSigBytes
            // 1 gives 0x4D0000, whose sextets 19 and 16 produce "TQ" followed by "==".
            bits = (bits << 8) | (i < numSigBytes ? threeBytes[i] & 0xff : 0);
        }
        for (int i = 0; i < 4; i++) {
            // numSigBytes + 1 characters carry data and the rest become '=', so one byte gives two
            // characters and three bytes give four.
            b4[i] = i <= numSigBytes ? ALPHABET[(bits >>> (18 - 6 * i)) & 0x3f] : (byte) '=';
        }
        return b4;
    }

    /** Decodes four Base64 characters at src[srcOff] into dest[destOff]; returns the number of bytes written. */
    static int decode4to3(byte[] src, int srcOff, byte[] dest, int destOff, int options) {
        int bits = 0;
        int chars = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0x7f keeps every byte inside the 128-entry table. Padding, white space
            // and invalid characters are skipped, but they still take up their 6-bit position.
            byte value = DECODABET[src[srcOff + i] & 0x7f];
            if (value >= 0) {
                bits |= value << (18 - 6 * i);
                chars = i + 1;
            }
        }
        // The byte count is one less than the position of the last valid character. Example:
        // "TQ==" has its last valid character at position 2, so it writes 1 byte, 0x4D. Four valid
        // characters write 3 bytes. With no valid character, Math.max keeps the count at 0.
        int length = Math.max(chars - 1, 0);
        for (int i = 0; i < length; i++) {
            dest[destOff + i] = (byte) (bits >>> (16 - 8 * i));
        }
        return length;
    }

    static String encode(byte[] bytes) {
        try {
            return new String(transform(bytes, ENCODE), "US-ASCII");
        } catch (IOException e) {
            // Any IOException from the in-memory stream is rethrown unchecked, so encode declares
            // no checked exception.
            throw new IllegalStateException(e);
        }
    }

    static byte[] decode(String text) throws IOException {
        return transform(text.getBytes("US-ASCII"), 0);
    }

    private static byte[] transform(byte[] bytes, int options) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        Base64OutputStream stream = new Base64OutputStream(result, options);
        stream.write(bytes, 0, bytes.length);
        // The stream is closed before the buffer is read, so anything it writes on close is part
        // of the result.
        stream.close();
        return result.toByteArray();
    }
}

/*
 * Static helpers for reading and gzip-compressing bytes, hex output, block-wise RSA encryption, a
 * digest over a sorted, de-duplicated set of strings, and order-insensitive Adler-32 checksums of
 * nested collections and maps. Charset, algorithm, format and message texts come from the strings
 * table that the static initializer builds. readAll and compress rethrow any failure unchecked
 * through sneakyThrow. rsaEncrypt and hashSortedStrings log their checked failures and return an
 * empty string instead.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CodecUtils {
    private static final String logTag = CodecUtils.class.getSimpleName();
    /**
     * X.509-encoded public key bytes passed to X509EncodedKeySpec in rsaEncrypt.
     */
    public static final byte[] publicKey = new byte[0];

    /**
     * Reads in 4096-byte chunks into memory until read returns -1, closes the stream, and returns
     * the bytes. A nonzero Flags.breakFlag stops after the first chunk.
     */
    public static byte[] readAll(InputStream input) {
        try {
            int breakFlag = Flags.breakFlag;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                while (true) {
                    int n = input.read(buffer);
                    if (n == -1) {
                        break;
                    }
                    // read may return fewer than 4096 bytes, so only the n bytes actually read are
                    // copied.
                    output.write(buffer, 0, n);
                    if (breakFlag != 0) {
                        break;
                    }
                }
                input.close();
                return output.toByteArray();
            } finally {
                input.close();
                output.close();
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves unchanged and undeclared.
            throw sneakyThrow(thrown);
        }
    }

    public static byte[] compress(String content) {
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // The string is encoded with the charset named by strings[0] before gzip sees it.
            byte[] unCompressedContent = content.getBytes(strings[0]);
            GZIPOutputStream gzipOut = new GZIPOutputStream(bOut);
            try {
                gzipOut.write(unCompressedContent);
            } finally {
                // GZIPOutputStream writes its trailer on close, so closing before toByteArray is
                // needed; reading bOut earlier would give a truncated stream.
                gzipOut.close();
                bOut.close();
            }
            return bOut.toByteArray();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String decompress(byte[] compressed) throws IOException {
        // The GZIPInputStream constructor reads the header and throws IOException on input that is
        // not gzip; readAll then closes the stream.
        GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(compressed));
        return new String(readAll(gzipIn), strings[13]);
    }

    public static String toHex(byte[] bytes) {
        int breakFlag = Flags.breakFlag;
        StringBuilder sb = new StringBuilder();
        int length = bytes.length;
        int i = 0;
        while (i < length) {
            byte b = bytes[i];
            // Each byte is formatted on its own with the strings[2] pattern and appended in array
            // order.
            sb.append(String.format(strings[2], Byte.valueOf(b)));
            i++;
            if (breakFlag != 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Builds the public key from publicKey with the KeyFactory algorithm in strings[4], encrypts
     * the string's strings[3]-charset bytes in blocks, and Base64-encodes the result. Security and
     * encoding failures are logged and give an empty string; other runtime exceptions propagate.
     */
    public static String rsaEncrypt(String jsonString) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(strings[4]);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher rsa = Cipher.getInstance(strings[6]);
            rsa.init(Cipher.ENCRYPT_MODE, pubKey);
            return Base64Codec.encode(processBlocks(jsonString.getBytes(strings[3]), Cipher.ENCRYPT_MODE, rsa));
        } catch (GeneralSecurityException e) {
            ApptimizeLog.errorForced(logTag, strings[7], e);
            return "";
        } catch (UnsupportedEncodingException e) {
            ApptimizeLog.errorForced(logTag, strings[5], e);
            return "";
        }
    }

    private static byte[] processBlocks(byte[] source, int opmode, Cipher rsa) throws BadPaddingException, IllegalBlockSizeException {
        int breakFlag = Flags.breakFlag;
        byte[] outEnc = new byte[0];
        byte[] outData = new byte[0];
        // Plaintext blocks are 100 bytes (128 - 28) when encrypting and 128 bytes otherwise.
        int blockLen = opmode == Cipher.ENCRYPT_MODE ? 128 - 28 : 128;
        byte[] block = new byte[blockLen];
        int i = 0;
        while (i < source.length) {
            // For a 250-byte source when encrypting: at i = 100, bytes 0–99 are encrypted and a
            // new 100-byte block starts. At i = 200, bytes 100–199 are encrypted and the block
            // shrinks to the remaining 50. The final doFinal encrypts those 50, so three
            // ciphertext chunks are joined.
            if (i > 0 && i % blockLen == 0) {
                outEnc = concat(outEnc, rsa.doFinal(block));
                int nextBlockLen = blockLen;
                if (i + blockLen > source.length) {
                    nextBlockLen = source.length - i;
                }
                block = new byte[nextBlockLen];
            }
            // The final block is sized to the bytes left, so it carries no zero padding from the
            // array. With an empty source the loop is skipped and a zero-filled block of blockLen
            // bytes is encrypted.
            block[i % blockLen] = source[i];
            i++;
            if (breakFlag != 0) {
                break;
            }
        }
        return concat(outEnc, rsa.doFinal(block));
    }

    /**
     * Returns a new array holding one followed by two; neither input is modified.
     */
    private static byte[] concat(byte[] one, byte[] two) {
        byte[] combined = new byte[one.length + two.length];
        System.arraycopy(one, 0, combined, 0, one.length);
        System.arraycopy(two, 0, combined, one.length, two.length);
        return combined;
    }

    /**
     * Merges the four lists into a TreeSet, skipping null lists, so duplicates collapse and the
     * digest does not depend on input order. For example ["b","a"] plus ["a"] digests the set {a,
     * b}. Algorithm and charset come from strings[12] and strings[9].
     */
    public static String hashSortedStrings(List<String> codeBlockHashes, List<String> implementationHashes, List<String> warningHashes, List<String> experimentHashes) {
        int breakFlag = Flags.breakFlag;
        try {
            SortedSet<String> hashes = new TreeSet<>();
            if (codeBlockHashes != null) {
                hashes.addAll(codeBlockHashes);
            }
            if (implementationHashes != null) {
                hashes.addAll(implementationHashes);
            }
            if (warningHashes != null) {
                hashes.addAll(warningHashes);
            }
            if (experimentHashes != null) {
                hashes.addAll(experimentHashes);
            }
            MessageDigest md = MessageDigest.getInstance(strings[12]);
            for (String str : hashes) {
                // Two zero bytes go before each string, so "ab" and the pair "a","b" feed
                // different byte streams to the digest.
                md.update((byte) 0);
                md.update((byte) 0);
                md.update(str.getBytes(strings[9]));
                if (breakFlag != 0) {
                    break;
                }
            }
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            ApptimizeLog.error(logTag, strings[11], e);
            return "";
        } catch (UnsupportedEncodingException e) {
            ApptimizeLog.error(logTag, strings[10], e);
            return "";
        }
    }

    /**
     * Turns integral Double and Float values into Long, so 3.0 and 3 both print as "3" and get the
     * same checksum.
     */
    private static Object normalizeNumber(Object value) {
        if (value instanceof Double) {
            double doubleValue = (Double) value;
            // 2.5 casts to 2, and 2.0 differs from 2.5, so it stays a Double. NaN and values
            // beyond the long range also fail this comparison and stay unchanged.
            if (doubleValue == (long) doubleValue) {
                return (long) doubleValue;
            }
            if (Flags.breakFlag == 0) {
                return value;
            }
        }
        if (value instanceof Float) {
            float floatValue = (Float) value;
            if (floatValue == (long) floatValue) {
                return (long) floatValue;
            }
        }
        return value;
    }

    public static long checksum(Object value) {
        int breakFlag = Flags.breakFlag;
        Adler32 adler32 = new Adler32();
        // Collection checksum is the XOR of the element checksums, so element order does not
        // matter. Two equal elements cancel, so [x, x] checksums like an empty collection.
        if (value instanceof Collection) {
            long sum = 0;
            for (Object entry : (Collection) value) {
                sum ^= checksum(entry);
                if (breakFlag != 0) {
                    break;
                }
            }
            // The combined value is fed as eight bytes into a fresh Adler32, so the result is an
            // Adler-32 of that long, not the long itself.
            updateLong(adler32, sum);
            if (breakFlag == 0) {
                return adler32.getValue();
            }
        }
        if (value instanceof Map) {
            updateLong(adler32, mapChecksum((Map) value));
            if (breakFlag == 0) {
                return adler32.getValue();
            }
        }
        if (value == null) {
            // null is hashed as the bytes of strings[8]; any other value as the bytes of its
            // normalized toString in the platform default charset.
            adler32.update(strings[8].getBytes());
            if (breakFlag != 0) {
                adler32.update(normalizeNumber(value).toString().getBytes());
            }
        } else {
            adler32.update(normalizeNumber(value).toString().getBytes());
        }
        return adler32.getValue();
    }

    /**
     * Each entry gets its own Adler32 over the key checksum then the value checksum, reset between
     * entries, and the results are XORed. Iteration order therefore does not matter, but swapping
     * a key with its value usually changes the result.
     */
    public static long mapChecksum(Map<?, ?> map) {
        int breakFlag = Flags.breakFlag;
        long hash = 0;
        Adler32 adler32 = new Adler32();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            updateLong(adler32, checksum(entry.getKey()));
            updateLong(adler32, checksum(entry.getValue()));
            hash ^= adler32.getValue();
            adler32.reset();
            if (breakFlag != 0) {
                return hash;
            }
        }
        return hash;
    }

    /**
     * ByteBuffer is big-endian by default, so 1 is fed as seven zero bytes followed by 0x01.
     */
    public static void updateLong(Checksum adler32, long value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.putLong(value);
        byte[] buffer = byteBuffer.array();
        adler32.update(buffer, 0, buffer.length);
    }

    /**
     * Only when the switch is on, tries Java serialization into a discarded buffer.
     * NotSerializableException is an IOException, so it is logged rather than thrown.
     */
    public static void checkSerializable(Object value) {
        if (DebugSwitches.serializationChecksEnabled) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(value);
            } catch (IOException e) {
                ApptimizeLog.error(logTag, strings[1], e);
            }
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked exceptions escape without being declared. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) to end a path.
        throw (T) thrown;
    }

    /**
     * Fixed-position table of charset, algorithm, format and log texts used above; filled once in
     * the static initializer.
     */
    private static final String[] strings;

    static {
        // Encoded string table, decoded with a repeating five-value XOR key
        String[] charArrays = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};

        strings = new String[14];

        for (int stringsOffset = 0; stringsOffset < charArrays.length; stringsOffset++) {
            char[] buf = charArrays[stringsOffset].toCharArray();
            // Same positional XOR as elsewhere, with this class's own five keys, picked by
            // position mod 5.
            for (int i = 0; i < buf.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 85;
                        break;
                    case 1:
                        key = 49;
                        break;
                    case 2:
                        key = 21;
                        break;
                    case 3:
                        key = 72;
                        break;
                    default:
                        key = 73;
                        break;
                }
                buf[i] = (char) (buf[i] ^ key);
            }
            strings[stringsOffset] = new String(buf).intern();
        }
    }
}

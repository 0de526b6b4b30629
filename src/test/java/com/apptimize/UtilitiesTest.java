package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private static byte[] through(byte[] input, int options) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream stream = new Base64OutputStream(out, options);
        stream.write(input, 0, input.length);
        stream.close();
        return out.toByteArray();
    }

    @Test
    public void base64StreamEncodesAndDecodesLikeTheJdk() throws IOException {
        Random random = new Random(7);
        for (int size : new int[] {0, 1, 2, 3, 1000}) {
            byte[] data = new byte[size];
            random.nextBytes(data);
            String expected = Base64.getEncoder().encodeToString(data);
            assertEquals(expected, new String(through(data, Base64Codec.ENCODE), "US-ASCII"));
            assertArrayEquals(data, through(expected.getBytes("US-ASCII"), 0));
        }
    }

    @Test
    public void base64StreamBreaksLinesSkipsWhiteSpaceAndRefusesBadInput() throws IOException {
        byte[] data = new byte[1000];
        new Random(3).nextBytes(data);
        String broken = new String(through(data, Base64Codec.ENCODE | 8), "US-ASCII");
        for (String line : broken.split("\n")) {
            assertTrue(line.length() <= 76);
        }
        assertEquals(Base64.getEncoder().encodeToString(data), broken.replace("\n", ""));
        assertArrayEquals(data, through(broken.getBytes("US-ASCII"), 0));
        try {
            through("QUJD*".getBytes("US-ASCII"), 0);
            fail();
        } catch (IOException expected) {
        }
        try {
            through("QUJDR".getBytes("US-ASCII"), 0);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void checksumsIgnoreOrderAndNumberForm() {
        assertEquals(CodecUtils.checksum(Arrays.asList("a", "b", 3L)), CodecUtils.checksum(Arrays.asList(3L, "b", "a")));
        assertEquals(CodecUtils.checksum(2L), CodecUtils.checksum(2.0));
        assertNotEquals(CodecUtils.checksum(2.5), CodecUtils.checksum(2L));
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("x", 1L);
        first.put("y", Arrays.asList("p", "q"));
        Map<String, Object> second = new HashMap<>();
        second.put("y", Arrays.asList("q", "p"));
        second.put("x", 1.0);
        assertEquals(CodecUtils.mapChecksum(first), CodecUtils.mapChecksum(second));
        second.put("x", 2L);
        assertNotEquals(CodecUtils.mapChecksum(first), CodecUtils.mapChecksum(second));
        assertEquals(0L, CodecUtils.mapChecksum(new HashMap<>()));
    }

    @Test
    public void readAllCompressAndSerializableCheck() throws Exception {
        byte[] data = new byte[10000];
        new Random(1).nextBytes(data);
        assertArrayEquals(data, CodecUtils.readAll(new ByteArrayInputStream(data)));
        try {
            // The charset name is one of the hidden strings, so compress stops at getBytes("").
            CodecUtils.compress("text");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof UnsupportedEncodingException);
        }

        ApptimizeLog.enabled = true;
        DebugSwitches.serializationChecksEnabled = true;
        try {
            CodecUtils.checkSerializable("fine");
            assertTrue(ShadowLog.getLogsForTag("CodecUtils").isEmpty());
            CodecUtils.checkSerializable(new Object());
            assertEquals(1, ShadowLog.getLogsForTag("CodecUtils").size());
        } finally {
            ApptimizeLog.enabled = false;
            DebugSwitches.serializationChecksEnabled = false;
        }
    }

    @Test
    public void statusLineParsesWellFormedLinesAndRefusesOthers() {
        StatusLine line = StatusLine.parse("HTTP/1.1 101 Switching Protocols");
        assertEquals("101 Switching Protocols", line.toString());
        assertEquals("404 ", StatusLine.parse("HTTP/1.0 404").toString());
        assertNull(StatusLine.parse(null));
        for (String bad : new String[] {"HTTP/1.1", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK", "HTTP/1.1-200 OK"}) {
            try {
                StatusLine.parse(bad);
                fail(bad);
            } catch (Exception e) {
                assertTrue(bad, e instanceof ProtocolException);
            }
        }
    }

    @Test
    public void safeDateFallsBackToItsPattern() {
        assertEquals(new Date(1234567L).toString(), new SafeDate(1234567L, null).toString());
        DebugSwitches.forceFormat = true;
        try {
            // The fallback pattern is a hidden string: an empty pattern formats to "".
            assertEquals("", new SafeDate(1234567L, null).toString());
        } finally {
            DebugSwitches.forceFormat = false;
        }
    }
}

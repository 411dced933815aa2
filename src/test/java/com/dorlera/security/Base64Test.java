/*
 * Checks the Base64 string encoder and decoder and the Base64 stream pair against the JDK's
 * java.util.Base64, both for round trips and for the exact text produced. Streamed output is
 * compared with the basic encoder when unformatted and with the MIME encoder when formatted.
 * Decoding must refuse malformed input with one fixed message.
 */
package com.dorlera.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64Test {

    @Test
    public void textRoundTrips() throws Exception {
        // The empty string encodes to nothing, "a" needs two pad characters, "ab" one and "abc"
        // none; the last string adds multi-byte UTF-8 characters.
        for (String s : new String[] {"", "a", "ab", "abc", "Grüße, 世界!"}) {
            String encoded = Base64StringEncoder.toBase64(s, "UTF-8", false);
            assertEquals(Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)), encoded);
            assertEquals(s, Base64StringDecoder.toString(encoded, "UTF-8"));
        }
    }

    @Test
    public void binaryRoundTripsThroughStreams() throws Exception {
        // A fixed seed makes the random data the same on every run, so a failure can be repeated.
        Random random = new Random(1);
        // The MIME encoder breaks lines every 76 characters, which is 57 input bytes, so 56, 57
        // and 58 fall just under, on and over one line; 1000, 1001 and 1002 leave 1, 2 and 0 bytes
        // after the last full group of three.
        for (int length : new int[] {0, 1, 2, 3, 56, 57, 58, 1000, 1001, 1002}) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            for (boolean formatted : new boolean[] {false, true}) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (Base64OutputStream out = new Base64OutputStream(baos, formatted)) {
                    // Half the data goes through the array write and the rest byte by byte, so
                    // both write paths feed the same output.
                    out.write(data, 0, length / 2);
                    for (int i = length / 2; i < length; ++i) {
                        out.write(data[i]);
                    }
                }
                // The text is compared only after the try block has closed the stream, so whatever
                // the stream writes on close is included.
                String expected = (formatted ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(data);
                assertEquals(expected, baos.toString("US-ASCII"));
                assertArrayEquals(data, readAll(new Base64InputStream(new ByteArrayInputStream(baos.toByteArray()))));
            }
        }
    }

    @Test
    public void singleByteReadsAndEnd() throws Exception {
        InputStream in = new Base64InputStream(new ByteArrayInputStream("/+8=".getBytes("US-ASCII")));
        // The four characters are the six-bit values 63, 62 and 60 plus a pad: 111111 111110
        // 111100, whose first sixteen bits are 0xff and 0xef.
        assertEquals(0xff, in.read());
        assertEquals(0xef, in.read());
        assertEquals(-1, in.read());
        // Closing a second time must not throw.
        in.close();
        in.close();
    }

    @Test
    public void nonBase64InputIsRefused() {
        // Each string breaks a different rule: a character outside the alphabet, a length that is
        // not a multiple of four, three pad characters, and a pad before a data character.
        for (String bad : new String[] {"ab!d", "abcde", "a===", "ab=d"}) {
            try {
                Base64StringDecoder.toString(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("Input not Base64.", expected.getMessage());
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[100];
        // Reading stops at the first count that is not positive, so the -1 returned at the end
        // closes the loop.
        for (int n = in.read(buf, 0, buf.length); n > 0; n = in.read(buf, 0, buf.length)) {
            baos.write(buf, 0, n);
        }
        in.close();
        return baos.toByteArray();
    }
}

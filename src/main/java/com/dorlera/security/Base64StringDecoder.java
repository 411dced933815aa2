/*
 * Decodes Base64 text held in a CharSequence, feeding its bytes to Base64Decoder from a ByteBuffer
 * through the read override. The static toString helpers run such a decoder to the end, collect
 * the decoded bytes and build a String from them in a given or the default charset.
 */
package com.dorlera.security;

import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class Base64StringDecoder
        extends Base64Decoder {

    private final ByteBuffer buf;

    public Base64StringDecoder(CharSequence encoded) {
        if (encoded == null) {
            throw new IllegalArgumentException("No input.");
        }
        // The text is turned into bytes with the platform default charset; Base64 characters are
        // ASCII.
        this.buf = ByteBuffer.wrap(encoded.toString().getBytes());
    }

    @Override
    protected void close() {
        // nop
    }

    @Override
    protected int read(byte[] ba, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        // Copies what is left, up to length, and returns -1 once the buffer is empty, e.g. 5 bytes
        // left and length 8 give 5, then -1.
        int result = Math.min(length, buf.remaining());
        buf.get(ba, offset, result);
        return result == 0 ? -1 : result;
    }

    public static String toString(CharSequence encoded) {
        try {
            return toString(encoded, Charset.defaultCharset().name());
        } catch (UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible); // Impossible!
        }
    }

    public static String toString(CharSequence encoded, String charsetName) throws UnsupportedEncodingException {
        if (encoded == null) {
            throw new IllegalArgumentException("No input.");
        }
        if (charsetName == null) {
            throw new IllegalArgumentException("No charset name.");
        }
        // Upper estimate of the decoded size, e.g. 8 characters give 2 groups, or 6 bytes; the
        // read buffer is capped at 1024 bytes.
        int maxBytes = (encoded.length() / Base64Encoder.CODE_GROUP_SIZE) * Base64Encoder.BYTE_GROUP_SIZE;
        byte[] ba = new byte[Math.min(maxBytes, 1024)];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(maxBytes);
        try {
            Base64Decoder decoder = new Base64StringDecoder(encoded);
            int cnt = decoder.decode(ba);
            // Repeats until decode returns no more bytes.
            while (cnt > 0) {
                baos.write(ba, 0, cnt);
                cnt = decoder.decode(ba);
            }
            decoder.close();
            baos.close();
        } catch (CharConversionException ex) {
            throw new IllegalArgumentException("Input not Base64.", ex);
        } catch (IOException ex) {
            throw new AssertionError(ex); // Impossible!
        }
        return new String(baos.toByteArray(), charsetName);
    }
}

/*
 * Base64-encodes into a caller's StringBuilder, where the write override appends the encoded bytes
 * as text. The static toBase64 helpers turn a CharSequence into bytes in a given or the default
 * charset, encode them in one call and flush. They then return the builder's contents.
 */
package com.dorlera.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public final class Base64StringEncoder
        extends Base64Encoder {

    private final StringBuilder sb;

    public Base64StringEncoder(StringBuilder sb, boolean format) {
        super(format);
        if (sb == null) {
            throw new IllegalArgumentException("No string builder.");
        }
        this.sb = sb;
    }

    /**
     * close does nothing, so flush leaves the builder to the caller.
     */
    @Override
    protected void close() {
        // nop
    }

    public static String toBase64(CharSequence cs, boolean format) {
        try {
            return toBase64(cs, Charset.defaultCharset().name(), format);
        } catch (UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible); // Impossible!
        }
    }

    public static String toBase64(CharSequence cs, String charsetName, boolean format) throws UnsupportedEncodingException {
        if (cs == null) {
            throw new IllegalArgumentException("No input.");
        }
        if (charsetName == null) {
            throw new IllegalArgumentException("No charset name.");
        }
        byte[] in = cs.toString().getBytes(charsetName);
        // Capacity is four thirds of the input, e.g. 10 bytes give 13, a little under the 16
        // characters produced, so the builder may grow once.
        StringBuilder sb = new StringBuilder((CODE_GROUP_SIZE * in.length) / BYTE_GROUP_SIZE);
        Base64Encoder enc = new Base64StringEncoder(sb, format);
        try {
            enc.encode(in);
            enc.flush(); // And again, close(), in particular.
        } catch (IOException ex) {
            throw new AssertionError(ex); // Impossible!
        }
        return sb.toString();
    }

    @Override
    protected void write(byte[] outb, int length) {
        // In unformatted mode, whitespace bytes are dropped by compacting outb in place before it
        // is appended.
        int last = 0;
        for (int p = 0; p < length; ++p) {
            byte b = outb[p];
            if (formatted() || !Character.isWhitespace(b)) {
                outb[last++] = outb[p];
            }
        }
        sb.append(new String(outb, 0, last));
    }
}

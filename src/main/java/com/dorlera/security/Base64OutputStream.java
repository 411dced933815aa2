/*
 * Base64-encodes bytes written to it and passes the text to a wrapped output stream, through a
 * private Base64Encoder subclass. That subclass's write override forwards encoded bytes, and its
 * close override closes the wrapped stream and sets out to null. The one-argument constructor
 * turns line formatting on.
 */
package com.dorlera.security;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream
        extends FilterOutputStream {

    private final Base64Encoder encoder;

    public Base64OutputStream(OutputStream out) {
        this(out, true);
    }

    public Base64OutputStream(OutputStream out, boolean format) {
        super(out);
        this.encoder = new Base64StreamEncoder(format);
    }

    private void assertOpen() throws IOException {
        if (this.out == null) {
            throw new IOException("Stream closed.");
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // The encoder pads and writes the last group, then closes out. A second close does nothing
        // because the encoder's flush returns once flushed.
        encoder.flush();
    }

    @Override
    public synchronized void flush() throws IOException {
        this.assertOpen();
        this.out.flush();
    }

    @Override
    public synchronized void write(int b) throws IOException {
        assertOpen();
        encoder.encode(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        assertOpen();
        if (b == null) {
            throw new NullPointerException("No buffer.");
        }
        if (off < 0
                || len < 0
                || off + len < 0
                || b.length < off + len) {
            throw new IndexOutOfBoundsException(String.format("Defective range: size = %d, offset = %d, length = %d..", b.length, off, len));
        }
        encoder.encode(b, off, len);
    }

    private final class Base64StreamEncoder
            extends Base64Encoder {

        Base64StreamEncoder(boolean format) {
            super(format);
        }

        @Override
        protected void close() throws IOException {
            Base64OutputStream.this.out.close();
            Base64OutputStream.this.out = null;
        }

        @Override
        protected void write(byte[] outb, int length) throws IOException {
            Base64OutputStream.this.out.write(outb, 0, length);
        }
    }

}

/*
 * Decodes a wrapped Base64 input stream, byte by byte or in blocks, through a private
 * Base64Decoder subclass. That subclass's read override pulls raw encoded bytes from the wrapped
 * stream. Its close override closes that stream and sets in to null, which is the closed state
 * that assertOpen checks. Most public methods are synchronized on the stream.
 */
package com.dorlera.security;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream
        extends FilterInputStream {

    private final Base64Decoder decoder;

    public Base64InputStream(InputStream in) {
        super(in);
        decoder = new Base64StreamDecoder();
    }

    private void assertOpen() throws IOException {
        if (in == null) {
            throw new IOException("Stream closed.");
        }
    }

    @Override
    public synchronized int available() throws IOException {
        assertOpen();
        // Estimates three decoded bytes per four available encoded bytes, e.g. 10 available gives
        // 3 * 2 = 6.
        return Base64Encoder.BYTE_GROUP_SIZE * (in.available() / Base64Encoder.CODE_GROUP_SIZE);
    }

    @Override
    public synchronized void close() throws IOException {
        // The stream counts as closed only once the decoder's close override has run and set in to
        // null.
        decoder.end();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // nop
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized int read() throws IOException {
        assertOpen();
        return decoder.decode();
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        assertOpen();
        if (b == null) {
            throw new NullPointerException("No buffer.");
        }
        if (off < 0
                || len < 0
                || off + len < 0
                || b.length < off + len) {
            throw new IndexOutOfBoundsException(String.format("Defective range: size = %d, offset = %d, length = %d.", b.length, off, len));
        }
        return decoder.decode(b, off, len);
    }

    @Override
    public synchronized void reset() throws IOException {
        assertOpen();
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        this.assertOpen();
        long cnt = 0;
        // Skips by decoding one byte at a time and stops early at end of data; n of zero or less
        // returns 0.
        while (cnt < n && this.read() >= 0) {
            ++cnt;
        }
        return cnt;
    }

    private final class Base64StreamDecoder
            extends Base64Decoder {

        Base64StreamDecoder() {
        }

        @Override
        protected void close() throws IOException {
            Base64InputStream.this.in.close();
            Base64InputStream.this.in = null;
        }

        @Override
        protected int read(byte[] ba, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            int cnt = 0;
            // Keeps reading until length bytes are in or the wrapped stream ends, so short reads
            // are joined.
            while (cnt < length) {
                int n = Base64InputStream.this.in.read(ba, offset + cnt, length - cnt);
                if (n < 0) {
                    break;
                }
                cnt += n;
            }
            // Returns -1 only when end was reached before any byte was read.
            return cnt <= 0 ? -1 : cnt;
        }
    }

}

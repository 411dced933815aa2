package com.dorlera.util;

import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Supports string reads and writes using modified UTF-8 encoding. In addition
 * to normally supported UTF-8 byte sequences, an extended UTF-8 encoded string
 * byte sequence is used to support extremely long strings where the UTF-8
 * string length exceeds 65,535 bytes. The byte sequence is also written in
 * network byte order.
 * <h3> Compatibility </h3>
 * If the UTF encoded length does not exceed {@link #MAX_UTF_STANDARD_LENGTH},
 * this implementation is compatible with the normal modified UTF-8 used by
 * Java's default UTF I/O implementation.
 */
abstract class UTF8StringCodec {
    /**
     * Max encoded extended string length (0xFFFFFFFF).
     */
    public static final long MAX_UTF_EXTENDED_LENGTH = 4_294_967_295L;
    /**
     * Max encoded standard string length (0xFFFF).
     */
    public static final long MAX_UTF_STANDARD_LENGTH = 65_535L;
    /**
     * Extended signature preamble.
     */
    public static final byte[] UTF_EXTENDED_SIGNATURE = {'S', 'F', (byte) 0xA0};


    /**
     * Number of bytes in an integer.
     */
    private static final int INT_BYTES = Integer.SIZE / Byte.SIZE;
    /**
     * Number of bytes in a short.
     */
    private static final int SHORT_BYTES = Short.SIZE / Byte.SIZE;
    /**
     * Number of bytes used in the extended signature preamble.
     */
    private static final int EXTENDED_PREAMBLE_LENGTH =
            UTF_EXTENDED_SIGNATURE.length + INT_BYTES;
    /**
     * Number of bytes used in the standard length preamble.
     */
    private static final int STANDARD_PREAMBLE_LENGTH = SHORT_BYTES;
    /**
     * Max allowable buffer length.
     */
    private static final int MAX_BUFFER_LENGTH =
            (int) MAX_UTF_STANDARD_LENGTH + EXTENDED_PREAMBLE_LENGTH;


    /**
     * Subclasses supply the byte source and sink through read and write.
     */
    protected UTF8StringCodec() {
    }


    /**
     * Reads a fixed number of bytes or raises an exception.
     *
     * @param buf   Byte buffer.
     * @param off   Offset into the buffer.   Bytes are read into the buffer
     *              starting at this offset.
     * @param bytes Number of bytes to read.
     * @throws IOException If an I/O error occurs or EOF encountered when
     *                     accessed.
     */
    public abstract void read(byte[] buf, int off, int bytes)
            throws IOException;


    /**
     * Reads and decodes a string encoded in either normal or extended modified
     * UTF-8 format.
     *
     * @return decoded string.
     * @throws UTFDataFormatException If there is an error while decoding a
     *                                UTF-8 sequence.
     * @throws IOException            If an I/O error occurs or EOF encountered
     *                                when accessed.
     */
    public final String readUTF() throws IOException {
        // Sized for the 7-byte extended preamble (3 signature bytes plus a 4-byte length); only
        // the 2-byte standard length is read first.
        byte[] preamble = new byte[EXTENDED_PREAMBLE_LENGTH];

        read(preamble, 0, STANDARD_PREAMBLE_LENGTH);

        boolean extended = false;
        int bufCount = 0;

        // A standard length of 0x5346 (21,318) also starts with 'S','F', so the third signature
        // byte decides which format this is.
        if (preamble[0] == UTF_EXTENDED_SIGNATURE[0] &&
                preamble[1] == UTF_EXTENDED_SIGNATURE[1]) {

            read(preamble, STANDARD_PREAMBLE_LENGTH,
                    EXTENDED_PREAMBLE_LENGTH - STANDARD_PREAMBLE_LENGTH);

            extended = preamble[STANDARD_PREAMBLE_LENGTH] ==
                    UTF_EXTENDED_SIGNATURE[STANDARD_PREAMBLE_LENGTH];

            // Not extended: the 5 bytes just read are the start of a 21,318-byte body and are
            // carried into buf.
            bufCount = extended ? 0 :
                    EXTENDED_PREAMBLE_LENGTH - STANDARD_PREAMBLE_LENGTH;
        }

        // Extended: 32-bit big-endian length in bytes 3 to 6, with the top byte cast to long so
        // 0x80 does not turn negative. Standard: bytes 0x01 0x00 give 256.
        final long utfCount = extended ?
                (((long) (preamble[STANDARD_PREAMBLE_LENGTH + 1] & 0xFF) << 24) |
                        ((preamble[STANDARD_PREAMBLE_LENGTH + 2] & 0xFF) << 16) |
                        ((preamble[STANDARD_PREAMBLE_LENGTH + 3] & 0xFF) << 8) |
                        (preamble[STANDARD_PREAMBLE_LENGTH + 4] & 0xFF)) :
                (((preamble[0] & 0xFF) << 8) |
                        (preamble[1] & 0xFF));

        // Capped at 65,542 bytes (65,535 plus 7); longer strings are read in chunks. An empty
        // string gives a zero-length buffer and skips the loop.
        final byte[] buf = new byte[(int) Math.min(utfCount, MAX_BUFFER_LENGTH)];

        System.arraycopy(preamble, STANDARD_PREAMBLE_LENGTH, buf, 0, bufCount);

        final StringBuilder s = new StringBuilder();
        long bytesRead = bufCount;
        int offset = bufCount;

        refill:
        while (bytesRead < utfCount) {
            // Reads whatever fits after any carried bytes; e.g. 100,000 bytes with a 65,542-byte
            // buffer arrive as 65,542 then 34,458.
            int cnt = utfCount - bytesRead > buf.length - offset ?
                    buf.length - offset :
                    (int) (utfCount - bytesRead);

            read(buf, offset, cnt);
            bytesRead += cnt;
            bufCount = offset + cnt;
            offset = 0;

            /* Process the buffer. */
            for (int i = 0; i < bufCount; ) {
                /* Look at the first byte in the sequence. */
                int d1 = buf[i++] & 0xFF;
                // The top four bits pick the form: 0 to 7 one byte, 12 or 13 a two-byte lead, 14 a
                // three-byte lead; continuation bytes (8 to 11) and 15 are rejected as leads.
                switch (d1 >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // A raw 0x00 byte is accepted as U+0000, although writeUTF writes U+0000
                        // as C0 80.
                        s.append((char) d1); // 0xxxxxxx
                        break;

                    case 12:
                    case 13:
                        if (i < bufCount) {
                            // The second byte must be 10xxxxxx for a valid seq.
                            int d2 = buf[i++];
                            if ((d2 & 0xC0) != 0x80) throw new UTFDataFormatException();
                            s.append((char) (((d1 & 0x1F) << 6) | (d2 & 0x3F)));

                        } else {
                            /* Sequence split across reads; carry the lead byte over. */
                            if (bytesRead >= utfCount) throw new UTFDataFormatException();
                            // The lead byte moves to buf[0], and the next read appends after it.
                            buf[0] = (byte) d1;
                            offset = 1;
                            continue refill;
                        }
                        break;

                    case 14:
                        if (i + 1 < bufCount) {
                            /* Two or more bytes remain. */
                            int d2 = buf[i++];
                            int d3 = buf[i++];

                            /* Trailing bytes must be 10xxxxxx for a valid seq. */
                            if (((d2 & 0xC0) != 0x80) || ((d3 & 0xC0) != 0x80))
                                throw new UTFDataFormatException();

                            s.append((char) (((d1 & 0x0F) << 12) |
                                    ((d2 & 0x3F) << 6) |
                                    (d3 & 0x3F)));

                        } else {
                            /* At end of buffer. */
                            if (bytesRead >= utfCount) throw new UTFDataFormatException();
                            buf[0] = (byte) d1;
                            offset = 1;

                            // One trailing byte may also be present; e.g. a buffer ending E2 82
                            // carries both, and offset becomes 2.
                            if (i < bufCount) {
                                buf[1] = buf[i];
                                offset++;
                            }
                            continue refill;
                        }

                        break;

                    default:
                        throw new UTFDataFormatException();
                }
            }
        }

        return s.toString();
    }


    /**
     * Writes a block of bytes, typically via
     * {@link java.io.OutputStream#write(byte[])}.  Implementations should
     * write the whole block or throw an {@link IOException}.
     *
     * @param buf   Byte buffer.
     * @param bytes Number of bytes to write starting from offset 0.
     * @throws IOException If an I/O error occurs or EOF encountered when
     *                     accessed.
     */
    public abstract void write(byte[] buf, int bytes) throws IOException;


    /**
     * Encodes to UTF-8 and writes a string.
     *
     * @param s        String to write.
     * @param extended Extended mode flag.  If {@code true} and {@code s}
     *                 exceeds {@link #MAX_UTF_STANDARD_LENGTH} bytes when encoded,
     *                 the string is written using the extended string format.
     * @return {@code true}, if the string was written using the extended format.
     * @throws UTFDataFormatException If the encoded string length exceeds the
     *                                allowed maximum for the chosen mode.
     * @throws IOException            If an I/O error occurs or EOF encountered
     *                                when accessed.
     */
    public final boolean writeUTF(String s, boolean extended)
            throws IOException {

        // A null string throws NullPointerException here.
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);

        /* Calculate the encoded string length. */
        long utfCount = 0L;
        // Counts one byte for U+0001 to U+007F, three above U+07FF, and two otherwise, including
        // U+0000; e.g. "aé€" is 1 + 2 + 3 = 6 bytes.
        for (int i = 0, limit = chars.length; i < limit; i++) {
            final int c = chars[i];
            if ((1 <= c) && (c <= 127)) utfCount++;
            else if (c > 2047) utfCount += 3;
            else utfCount += 2;
        }

        // The flag only raises the limit; the format used is chosen below from the real length.
        final long maxAllowed = extended ?
                MAX_UTF_EXTENDED_LENGTH : MAX_UTF_STANDARD_LENGTH;

        if (utfCount > maxAllowed) throw new UTFDataFormatException("String UTF encoded " +
                "length (" + utfCount + ") exceeds maximum (" +
                maxAllowed + ").");

        /* Allocate and encode the write buffer. */
        extended = utfCount > MAX_UTF_STANDARD_LENGTH;
        final byte[] buf;
        int count;

        if (extended) {
            // Capped at 65,542 bytes; longer strings go out in several write calls.
            buf = new byte[(int) Math.min(utfCount + EXTENDED_PREAMBLE_LENGTH,
                    MAX_BUFFER_LENGTH)];
            buf[0] = UTF_EXTENDED_SIGNATURE[0];
            buf[1] = UTF_EXTENDED_SIGNATURE[1];
            buf[STANDARD_PREAMBLE_LENGTH] = UTF_EXTENDED_SIGNATURE[2];
            // Big-endian length after the signature; 70,000 (0x00011170) is written as 00 01 11
            // 70.
            buf[1 + STANDARD_PREAMBLE_LENGTH] =
                    (byte) (((utfCount >> 24) & 0xFFL));
            buf[2 + STANDARD_PREAMBLE_LENGTH] =
                    (byte) (((utfCount >> 16) & 0xFFL));
            buf[3 + STANDARD_PREAMBLE_LENGTH] =
                    (byte) (((utfCount >> 8) & 0xFFL));
            buf[4 + STANDARD_PREAMBLE_LENGTH] = (byte) ((utfCount & 0xFFL));
            count = EXTENDED_PREAMBLE_LENGTH;

        } else {
            buf = new byte[(int) Math.min(utfCount + STANDARD_PREAMBLE_LENGTH,
                    MAX_BUFFER_LENGTH)];
            // 2-byte big-endian length; 300 is written as 01 2C, and an empty string as just 00
            // 00.
            buf[0] = (byte) ((utfCount >> 8) & 0xFF);
            buf[1] = (byte) (utfCount & 0xFF);
            count = STANDARD_PREAMBLE_LENGTH;
        }

        for (int i = 0, limit = chars.length; i < limit; i++) {
            final int c = chars[i];

            final int bytes;
            if ((1 <= c) && (c <= 127)) bytes = 1;
            else if (c > 2047) bytes = 3;
            else bytes = 2;

            // Flushes before a sequence would overflow, so no encoded character is split across
            // write calls.
            if (count + bytes > buf.length) {
                write(buf, count);
                count = 0;
            }

            switch (bytes) {
                case 1:
                    /* 1 byte encoding: 0xxxxxxx */
                    buf[count++] = (byte) c;
                    break;

                case 2:
                    /* 2 byte encoding: 110xxxxx 10xxxxxx */
                    buf[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                    buf[count++] = (byte) (0x80 | (c & 0x3F));
                    break;

                case 3:
                    /* 3 byte encoding: 1110xxxx 10xxxxxx 10xxxxxx */
                    buf[count++] = (byte) (0xE0 | ((c >> 12) & 0xF));
                    buf[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                    buf[count++] = (byte) (0x80 | (c & 0x3F));
                    break;

                default:
                    /* Should never happen, but assert anyway. */
                    throw new UTFDataFormatException("Unexpected encoded " +
                            "character length (" + bytes + ") for '" +
                            Integer.toHexString(c) + "'.");
            }
        }

        write(buf, count);

        return extended;
    }
}

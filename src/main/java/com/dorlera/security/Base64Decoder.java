/*
 * Decodes Base64 text, read in chunks from a subclass's read, into bytes handed out one at a time
 * or in blocks. Each decode call goes through fill, which decodes one group of codes at a time
 * into outBuffer by pulling codes through nextCode from inBuffer. A padded group or end of input
 * sets ended, after which decode returns -1 once outBuffer is drained. end marks the decoder done
 * and closes the source once.
 */
package com.dorlera.security;

import java.io.CharConversionException;
import java.io.IOException;
import java.util.Arrays;

public abstract class Base64Decoder {

    /**
     * Indexed by the unsigned code byte, so all 256 values are covered; holds each code's position
     * in the alphabet, or -1 for bytes outside it.
     */
    private static final int[] CODE_VALUES = new int[256];

    static {
        Arrays.fill(CODE_VALUES, -1);
        for (int i = 0; i < Base64Encoder.BASE64_ALPHABET.length; ++i) {
            CODE_VALUES[Base64Encoder.BASE64_ALPHABET[i]] = i;
        }
    }

    /**
     * Raw input from read; inIndex is the next code to take and inCount how many are valid.
     */
    private final byte[] inBuffer = new byte[4 * Base64Encoder.CODE_GROUPS_PER_LINE * Base64Encoder.CODE_GROUP_SIZE];
    private int inCount;
    private int inIndex;

    /**
     * One decoded group; outIndex is the next byte to hand out and outCount how many are valid.
     */
    private final byte[] outBuffer = new byte[Base64Encoder.BYTE_GROUP_SIZE];
    private int outCount;
    private int outIndex;

    private boolean ended;
    private boolean closed;

    protected Base64Decoder() {
    }

    protected abstract void close() throws IOException;

    protected abstract int read(byte[] ba, int offset, int length) throws IOException;

    public final int decode() throws IOException {
        if (!fill()) {
            return -1;
        }
        // Masking keeps the result in 0 to 255, so -1 stays free for end of data.
        return outBuffer[outIndex++] & 0xff;
    }

    public final int decode(byte[] ba) throws IOException {
        if (ba == null) {
            throw new IllegalArgumentException("No bytes.");
        }
        return decode(ba, 0, ba.length);
    }

    public final int decode(byte[] ba, int offset, int length) throws IOException {
        if (ba == null) {
            throw new IllegalArgumentException("No target array.");
        }
        // A negative sum catches int overflow of offset plus length.
        if (offset < 0 || length < 0 || offset + length < 0 || ba.length < offset + length) {
            throw new IndexOutOfBoundsException(String.format("Defective range: size = %d, offset = %d, length = %d.", ba.length, offset, length));
        }
        if (length == 0) {
            return 0;
        }
        int cnt = 0;
        while (cnt < length && fill()) {
            int n = Math.min(length - cnt, outCount - outIndex);
            System.arraycopy(outBuffer, outIndex, ba, offset + cnt, n);
            outIndex += n;
            cnt += n;
        }
        // Returns -1 only when the stream had ended before anything was copied.
        return cnt == 0 ? -1 : cnt;
    }

    private void decodeGroup() throws IOException {
        outIndex = 0;
        outCount = 0;
        int bits = 0;
        int pads = 0;
        int codes = 0;
        // Whitespace is skipped without counting, so groups may span line breaks.
        while (codes < Base64Encoder.CODE_GROUP_SIZE) {
            int c = nextCode();
            if (c < 0) {
                // Input may end only between groups; an end inside a group is an error.
                if (codes == 0) {
                    ended = true;
                    return;
                }
                throw new CharConversionException("Incomplete Base64 group.");
            }
            if (Character.isWhitespace(c)) {
                continue; // CR LF of formatted output
            }
            // A pad is accepted only as the third or fourth code; once one is seen, any following
            // non-pad code throws.
            if (c == Base64Encoder.PAD && codes >= 2) {
                ++pads;
            } else if (pads > 0 || CODE_VALUES[c] < 0) {
                throw new CharConversionException(String.format("Not a Base64 character: 0x%02x.", c));
            }
            // A pad adds six zero bits, so the decoded byte positions stay the same.
            bits = bits << 6 | (c == Base64Encoder.PAD ? 0 : CODE_VALUES[c]);
            ++codes;
        }
        outBuffer[0] = (byte) (bits >>> 16);
        outBuffer[1] = (byte) (bits >>> 8);
        outBuffer[2] = (byte) bits;
        // Each pad drops one byte, so two pads give BYTE_GROUP_SIZE - 2 bytes.
        outCount = Base64Encoder.BYTE_GROUP_SIZE - pads;
        // A padded group is the last one; no further input is read.
        ended = pads > 0;
    }

    public final void end() throws IOException {
        if (closed) {
            return;
        }
        // closed is set before close runs, so a second call returns at once even if the first
        // close threw.
        closed = true;
        ended = true;
        close();
    }

    private boolean fill() throws IOException {
        // Loops because a group can yield no bytes, as when input ends exactly at a group
        // boundary.
        while (outIndex >= outCount) {
            if (ended) {
                return false;
            }
            decodeGroup();
        }
        return true;
    }

    private int nextCode() throws IOException {
        if (inIndex >= inCount) {
            inIndex = 0;
            // A negative read result counts as zero, and either one means end of input.
            inCount = Math.max(read(inBuffer, 0, inBuffer.length), 0);
            if (inCount == 0) {
                return -1;
            }
        }
        return inBuffer[inIndex++] & 0xff;
    }

}

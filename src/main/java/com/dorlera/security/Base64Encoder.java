/*
 * Encodes bytes as Base64, turning each group of three input bytes into four output characters.
 * Each encode call tops up a pending group in the three-slot inBuffer, sizes outBuffer in
 * reallocate, encodes whole groups and hands the result to the subclass in a single write;
 * leftover bytes wait for the next call. In formatted mode a CRLF goes before any group that would
 * exceed 19 groups on a line, so lines hold at most 76 characters and output never ends in a line
 * break. flush pads the last partial group, writes it and then calls close, after which every
 * encode call throws.
 */
package com.dorlera.security;

import java.io.IOException;

public abstract class Base64Encoder {

    static final byte[] BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    static final byte PAD = '=';

    static final int BYTE_GROUP_SIZE = 3;
    static final int CODE_GROUP_SIZE = 4;
    static final int CODE_GROUPS_PER_LINE = 19;
    static final byte[] EOL = {13, 10};

    private static final byte[] NO_BYTES = new byte[0];

    /**
     * Pending input bytes as values 0 to 255. inCount is at most 2 after a block encode, but 3
     * after encode(int), which leaves a full group for the next call or for flush.
     */
    private final int[] inBuffer = new int[BYTE_GROUP_SIZE];
    private int inCount;

    /**
     * Grows in reallocate but never shrinks. The starting six bytes hold one padded group plus a
     * line break, which is all flush needs.
     */
    private byte[] outBuffer;
    private int outIndex;

    private final boolean formatted;
    private boolean flushed;
    /**
     * Groups on the current output line. Only eol resets it, so in unformatted mode it keeps
     * counting.
     */
    private int lineGroupCount;

    protected Base64Encoder(boolean format) {
        outBuffer = new byte[CODE_GROUP_SIZE + EOL.length];
        this.formatted = format;
    }

    private void checkNotFlushed() {
        if (flushed) {
            throw new IllegalStateException("Encoder already flushed.");
        }
    }

    protected abstract void close() throws IOException;

    /**
     * The empty encodeToSink call first emits any group completed by an earlier single-byte call,
     * which makes room in inBuffer. Only the low 8 bits are kept, e.g. -1 is stored as 255.
     */
    public final void encode(int b) throws IOException {
        checkNotFlushed();
        encodeToSink(NO_BYTES, 0, NO_BYTES.length);
        inBuffer[inCount++] = b & 0xff;
    }

    public final void encode(byte[] ba) throws IOException {
        checkNotFlushed();
        if (ba == null) {
            throw new IllegalArgumentException("No bytes.");
        }
        encodeToSink(ba, 0, ba.length);
    }

    public final void encode(byte[] ba, int offset, int length) throws IOException {
        checkNotFlushed();
        if (ba == null) {
            throw new IllegalArgumentException("No source data.");
        }
        // offset + length < 0 catches int overflow of the sum.
        if (offset < 0 || length < 0 || offset + length < 0 || ba.length < offset + length) {
            throw new IndexOutOfBoundsException(String.format("Defective range: size = %d, offset = %d, length = %d.", ba.length, offset, length));
        }
        if (length > 0) {
            encodeToSink(ba, offset, length);
        }
    }

    /**
     * Splits 24 bits into four 6-bit indexes, e.g. "Man" (77, 97, 110) gives 19, 22, 5 and 46,
     * which map to "TWFu".
     */
    private void encodeGroup() {
        outBuffer[outIndex++] = BASE64_ALPHABET[inBuffer[0] >>> 2];
        outBuffer[outIndex++] = BASE64_ALPHABET[(inBuffer[0] & 3) << 4 | inBuffer[1] >>> 4];
        outBuffer[outIndex++] = BASE64_ALPHABET[(inBuffer[1] & 15) << 2 | inBuffer[2] >>> 6];
        outBuffer[outIndex++] = BASE64_ALPHABET[inBuffer[2] & 63];
        inCount = 0;
    }

    private void encodeToSink(byte[] ba, int offset, int length) throws IOException {
        int groups = reallocate(length);
        int inIndex = offset;
        outIndex = 0;
        for (int group = 0; group < groups; ++group) {
            // Line breaks go before a group rather than after it, so nothing trails the last line.
            if (lineGroupCount >= CODE_GROUPS_PER_LINE) {
                eol();
            }
            // The first group is completed from bytes left by earlier calls; later groups take
            // three fresh bytes each.
            while (inCount < BYTE_GROUP_SIZE) {
                inBuffer[inCount++] = ba[inIndex++] & 0xff;
            }
            encodeGroup();
            ++lineGroupCount;
        }
        // Fewer than three bytes remain here, and they wait in inBuffer.
        int limit = offset + length;
        while (inIndex < limit) {
            inBuffer[inCount++] = ba[inIndex++] & 0xff;
        }
        writeToSink();
    }

    private void eol() {
        if (!formatted) {
            return;
        }
        System.arraycopy(EOL, 0, outBuffer, outIndex, EOL.length);
        outIndex += EOL.length;
        lineGroupCount = 0;
    }

    public final void flush() throws IOException {
        if (flushed) {
            return;
        }
        flushed = true;
        if (inCount > 0) {
            if (lineGroupCount >= CODE_GROUPS_PER_LINE) {
                eol();
            }
            // One leftover byte gives two characters and two pads, e.g. "M" becomes "TQ=="; two
            // bytes give three characters and one pad; three bytes, left by encode(int), form an
            // ordinary group.
            switch (inCount) {
                case 1: {
                    outBuffer[outIndex++] = BASE64_ALPHABET[inBuffer[0] >>> 2];
                    outBuffer[outIndex++] = BASE64_ALPHABET[(inBuffer[0] & 3) << 4];
                    outBuffer[outIndex++] = PAD;
                    outBuffer[outIndex++] = PAD;
                    break;
                }
                case 2: {
                    outBuffer[outIndex++] = BASE64_ALPHABET[inBuffer[0] >>> 2];
                    outBuffer[outIndex++] = BASE64_ALPHABET[(inBuffer[0] & 3) << 4 | inBuffer[1] >>> 4];
                    outBuffer[outIndex++] = BASE64_ALPHABET[(inBuffer[1] & 15) << 2];
                    outBuffer[outIndex++] = PAD;
                    break;
                }
                case BYTE_GROUP_SIZE: {
                    encodeGroup();
                    break;
                }
                default: {
                    throw new AssertionError("Impossible byte group size: " + inCount + ".");
                }
            }
            ++lineGroupCount;
        }
        // The tail is written before close, while the subclass can still emit it.
        writeToSink();
        close();
    }

    public final boolean formatted() {
        return formatted;
    }

    public final boolean isFlushed() {
        return flushed;
    }

    private int reallocate(int blockSize) {
        int groups = 0;
        if (flushed) {
            groups = inCount == 0 ? 0 : 1;
        } else {
            // Counts whole groups from pending plus new bytes, e.g. 2 pending and 7 new give 3.
            groups = (inCount + blockSize) / BYTE_GROUP_SIZE;
            // Counts the line breaks needed, e.g. lineGroupCount 18 and 2 new groups give (18 + 2
            // + 19) / 19 - 1 = 1, matching the single break the loop inserts before the second
            // group.
            int eols = formatted ? (lineGroupCount + groups + CODE_GROUPS_PER_LINE) / CODE_GROUPS_PER_LINE - 1 : 0;
            int bytes = CODE_GROUP_SIZE * groups + EOL.length * eols;
            if (bytes > outBuffer.length) {
                outBuffer = new byte[bytes];
            }
        }
        return groups;
    }

    protected abstract void write(byte[] outb, int length) throws IOException;

    private void writeToSink() throws IOException {
        if (outIndex == 0) {
            return;
        }
        this.write(outBuffer, outIndex);
        // Resetting outIndex lets the next call fill outBuffer from the start.
        outIndex = 0;
    }

}

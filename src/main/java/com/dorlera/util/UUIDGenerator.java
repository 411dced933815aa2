package com.dorlera.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

/**
 * General purpose UUID generator.
 * <p>
 * UUIDs are handled either as 16 byte ({@link #SIZE}) arrays or as 36
 * character strings, for example:
 * <blockquote>{@code 69e0f13e-3fe0-48e3-bb02-328180ded1ff}</blockquote>
 * This class supports two construction methods, one based on random numbers
 * and another based on time and host name. The time based method keeps the
 * sub-second byte at the left and uses 6 bytes taken from the host name,
 * padded if the name is shorter. The constructed UID always contains the UUID
 * variant described in RFC 4122.
 */
public final class UUIDGenerator {
    /**
     * UUID SIZE
     */
    public static final int SIZE = 16;


    /**
     * Quick blast of hex digits, no error checking.
     */
    private final static char hex[] = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    /**
     * Used by {@link #asString} and {@link #asBytes} as string template.
     */
    private final static char DLIM = '-';
    /**
     * In TEMPLATE, HI marks a byte's high hex digit, LO its low digit, and dashes sit at offsets
     * 8, 13, 18 and 23 of 36 characters.
     */
    private final static char HI = 'h';
    private final static char LO = 'l';
    private final static String TEMPLATE =
            new StringBuilder()
                    .append(HI).append(LO).append(HI).append(LO).append(HI).append(LO).append(HI).append(LO)
                    .append(DLIM)
                    .append(HI).append(LO).append(HI).append(LO)
                    .append(DLIM)
                    .append(HI).append(LO).append(HI).append(LO)
                    .append(DLIM)
                    .append(HI).append(LO).append(HI).append(LO)
                    .append(DLIM)
                    .append(HI).append(LO).append(HI).append(LO).append(HI).append(LO).append(HI).append(LO)
                    .append(HI).append(LO).append(HI).append(LO)
                    .toString();


    /**
     * Used for the random bytes of time-based UUIDs and as the fallback for srnd.
     */
    private static final Random rnd = new Random();


    private static final Random srnd;


    static {
        Random r;

        try {
            // When SHA1PRNG is unavailable, srnd is the same object as rnd; secureRandomAvailable
            // relies on that identity.
            r = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException ignored) {
            r = rnd;
        }
        srnd = r;
    }


    private UUIDGenerator() {
    }


    /**
     * Converts a 36 character, 128 bit UUID string to a UUID byte array.
     *
     * @param s UID string.
     * @return UUID object.
     * @throws IllegalArgumentException If the supplied string does not meet
     *                                  the UID form contraints.
     */
    public static byte[] asBytes(String s) {
        if (s == null) throw new IllegalArgumentException("Null UUID string.");
        // The length check comes first, so charAt below stays within the string.
        if (s.length() != TEMPLATE.length())
            throw new IllegalArgumentException("Not a UUID.");
        final byte[] uid = new byte[SIZE];

        int bx = 0;

        for (int i = 0, limit = TEMPLATE.length(); i < limit; i++) {
            final char c = s.charAt(i);
            final char t = TEMPLATE.charAt(i);

            switch (t) {
                case HI:
                case LO:
                    // Upper and lower case hex digits are both accepted; Character.digit returns
                    // -1 for others.
                    final int nybble = Character.digit(c, 16);

                    if (nybble < 0)
                        throw new IllegalArgumentException("Character at offset " + i +
                                " not a hexadecimal digit: \"" + s + "\".");
                    // HI sets the high nibble, and LO adds the low one and moves on; "a5" gives
                    // 0xA0 + 5 = 0xA5.
                    if (t == HI) uid[bx] = (byte) (nybble << 4);
                    else uid[bx++] += nybble;
                    break;

                case DLIM:
                    if (c != t)
                        throw new IllegalArgumentException("Missing delimiter at offset " +
                                i + ": \"" + s + "\".");
                    break;

                default:
                    /* Should not happen. */
                    throw new RuntimeException("Template (\"" + TEMPLATE +
                            "\") contains bad character: '" + t + "'.");
            }
        }
        return uid;
    }


    /**
     * Converts a UUID object to a UUID string in UUID standard form.
     *
     * @param uuid UID object.
     * @return UUID string.
     * @throws IllegalArgumentException If the supplied array does not meet
     *                                  the UID form contraints.
     */
    public static String asString(byte[] uuid) {
        if (uuid == null) throw new IllegalArgumentException("Null UUID.");
        if (uuid.length != SIZE)
            throw new IllegalArgumentException("Not a UUID.");

        final StringBuilder s = new StringBuilder(TEMPLATE.length());

        // Tracks the position in TEMPLATE, so a dash goes before bytes 4, 6, 8 and 10.
        int tx = 0;

        for (int i = 0; i < SIZE; ) {
            if (TEMPLATE.charAt(tx) == DLIM) {
                s.append(DLIM);
                tx++;
            }
            final byte b = uuid[i++];
            // Masking after the shift handles negative bytes: 0xA5 prints as "a5", lower case.
            s.append(hex[(b >> 4) & 0xF]).append(hex[b & 0xF]);
            tx += 2;
        }
        return s.toString();
    }


    /**
     * Makes a time-based, host name combination UUID from the current
     * calendar fields, the local host name and some random bits. Byte layout:
     * <ul>
     * <li>0: milliseconds</li>
     * <li>1: seconds</li>
     * <li>2: minutes</li>
     * <li>3: hour of day</li>
     * <li>4: day of month</li>
     * <li>5: month (0 based)</li>
     * <li>6: version nibble 0001, low nibble random</li>
     * <li>7: year (low byte)</li>
     * <li>8: variant bits 10, low 6 bits random</li>
     * <li>9: random</li>
     * <li>10-15: host name bytes, padded if shorter</li>
     * </ul>
     *
     * @return UUID object.
     */
    public static synchronized byte[] makePseudoTimeBasedUUID() {
        final byte[] uid = new byte[SIZE];
        final Calendar cal = Calendar.getInstance();

        // Each field keeps only its low 8 bits; 300 ms becomes 0x2C, and the year byte repeats
        // every 256 years.
        uid[0] = (byte) cal.get(Calendar.MILLISECOND);
        uid[1] = (byte) cal.get(Calendar.SECOND);
        uid[2] = (byte) cal.get(Calendar.MINUTE);
        uid[3] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        uid[4] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        uid[5] = (byte) cal.get(Calendar.MONTH); // Note: Calendar base is 0
        // 0x10 plus 0 to 15 gives 0x10 to 0x1F: version nibble 1 with a random low nibble.
        uid[6] = (byte) (0x10 + rnd.nextInt(0x10));
        uid[7] = (byte) cal.get(Calendar.YEAR);
        // 0x80 plus 0 to 63 gives 0x80 to 0xBF: variant bits 10 with 6 random bits.
        uid[8] = (byte) (0x80 + rnd.nextInt(0x40));
        uid[9] = (byte) rnd.nextInt(0x100); // Random byte.

        String hostName;

        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ignored) {
            hostName = "NOHOST";
        }

        final String padding = "bFrGlP";

        // Names under 6 characters are padded from the start of padding; "db" becomes "dbbFrG".
        if (hostName.length() < padding.length())
            hostName += padding.substring(0, (padding.length() - hostName.length()));

        // Only the first 6 bytes of the name are used, so hosts sharing that prefix share these
        // bytes.
        System.arraycopy(hostName.getBytes(), 0, uid, 10, padding.length());
        return uid;
    }


    /**
     * Makes a random (RFC 4122 version 4) UUID using the
     * {@code SHA1PRNG} {@link SecureRandom} generator, or a plain
     * {@link Random} if that algorithm is unavailable.
     *
     * @return UUID object.
     */
    public static synchronized byte[] makeRandomUUID() {
        final byte[] uid = new byte[SIZE];

        srnd.nextBytes(uid);
        // Forces version 4 in the high nibble; 0xA7 becomes 0x47.
        uid[6] = (byte) (0x40 | (uid[6] & 0xF));
        // Forces variant bits 10; 0xFF becomes 0xBF.
        uid[8] = (byte) (0x80 | (uid[8] & 0x3F));
        return uid;
    }


    /**
     * Determines if random UIDs are generated with a secure random number
     * generator.
     *
     * @return true if the secure generator is available.
     */
    public static boolean secureRandomAvailable() {
        // Identity comparison; true only when SHA1PRNG was obtained.
        return srnd != rnd;
    }
}

/*
 * Pins SecureHash output to known Base64 strings, checks the result length against hashLength,
 * that a change of case changes the hash and that null is refused, and captures what main prints.
 */
package com.dorlera.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SecureHashTest {

    @Test
    public void hashIsSaltedSha256InBase64() {
        Hash hasher = new SecureHash();
        /* SHA-256 of "NaCl.Flying jibMain upper topsail", computed elsewhere. */
        assertEquals("oaF1lqzcLIUFuHan4Li65EJawtghvg9kSZ5rZ7bJhjI=", hasher.hash("Flying jib"));
        assertEquals(hasher.hashLength(), hasher.hash("password").length());
        assertNotEquals(hasher.hash("password"), hasher.hash("Password"));
        /* The empty string is not salted. */
        assertEquals("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", hasher.hash(""));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullIsRefused() {
        new SecureHash().hash(null);
    }

    @Test
    public void programPrintsOneHashPerSail() {
        // System.out is swapped for an autoflushing stream over a buffer and restored in finally,
        // so a failure in main still leaves standard output as it was.
        PrintStream out = System.out;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(baos, true));
        try {
            SecureHash.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the count holds whatever separator the platform prints.
        String[] lines = baos.toString().split("\\R");
        // main must print 28 lines, the first equal to the hash of "Flying jib" asserted above.
        assertEquals(28, lines.length);
        assertEquals("oaF1lqzcLIUFuHan4Li65EJawtghvg9kSZ5rZ7bJhjI=", lines[0]);
    }
}

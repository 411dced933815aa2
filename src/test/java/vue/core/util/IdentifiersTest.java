/*
 * Tests identifier helpers. UUIDGenerator must make random and pseudo-time-based UUIDs and convert
 * between bytes and canonical text. ScopedUID built from text or from bytes must compare and hash
 * by the same bytes, and names that are not GUIDs are kept as text. SelectorEnumeration lookup is
 * checked through a small subclass.
 */
package vue.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlera.util.UUIDGenerator;

import java.util.Collections;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import vue.type.SelectorEnumeration;

/** Identifiers: UUIDGenerator, ScopedUID and SelectorEnumeration. */
public class IdentifiersTest {

    private static final String GUID = "69e0f13e-7b1c-4f2a-9d3e-5a6b7c8dd1ff";

    @Test
    public void uuidsRoundTripBetweenTextAndBytes() {
        byte[] random = UUIDGenerator.makeRandomUUID();
        assertEquals(UUIDGenerator.SIZE, random.length);
        // The high nibble of byte 6 holds version 4, and the top two bits of byte 8 hold the
        // standard variant.
        assertEquals(0x40, random[6] & 0xF0);
        assertEquals(0x80, random[8] & 0xC0);
        String text = UUIDGenerator.asString(random);
        assertTrue(text.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertArrayEquals(random, UUIDGenerator.asBytes(text));
        // Hex digits are parsed in either case, but the text is always produced in lower case.
        assertEquals(GUID, UUIDGenerator.asString(UUIDGenerator.asBytes(GUID.toUpperCase())));
        assertEquals(UUIDGenerator.SIZE, UUIDGenerator.makePseudoTimeBasedUUID().length);
        assertNotEquals(text, UUIDGenerator.asString(UUIDGenerator.makeRandomUUID()));
        // Rejected in turn: wrong length, wrong separators and a non-hex digit.
        for (String bad : new String[] {"short", GUID.replace('-', '_'), GUID.replace('e', 'g')}) {
            try {
                UUIDGenerator.asBytes(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
    }

    @Test
    public void scopedIdsOfTheSameBytesAreEqualWithEqualHashCodes() {
        ScopedUID fromText = new ScopedUID(GUID);
        ScopedUID fromBytes = new ScopedUID(UUIDGenerator.asBytes(GUID));
        assertEquals(fromText, fromBytes);
        assertEquals(fromText.hashCode(), fromBytes.hashCode());
        Set<ScopedUID> set = new HashSet<ScopedUID>(Collections.singleton(fromText));
        assertTrue(set.contains(fromBytes));
        // Built from bytes, the id prints its GUID in upper case; built from text, it keeps the
        // text as given.
        assertEquals(GUID.toUpperCase(), fromBytes.toString());
        assertEquals(GUID, fromText.toString());
        assertArrayEquals(UUIDGenerator.asBytes(GUID), fromText.getBytes());

        /* A 16-character name is not a GUID: its bytes get a trailing zero. */
        ScopedUID name = new ScopedUID("sixteen-chars-id");
        // Sixteen characters plus the trailing zero make 17 bytes, one more than a GUID, so the
        // bytes cannot be taken for one.
        assertEquals(17, name.getBytes().length);
        assertEquals(name, new ScopedUID(name.getBytes()));
        assertEquals("sixteen-chars-id", new ScopedUID(name.getBytes()).toString());
        // A short name equals the id built from its raw bytes, with no trailing zero.
        assertEquals(new ScopedUID("local"), new ScopedUID("local".getBytes()));
        // Unlike GUID text, names compare case-sensitively.
        assertFalse(new ScopedUID("local").equals(new ScopedUID("LOCAL")));
        try {
            new ScopedUID("");
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    /** A selector enumeration as its subclasses declare them. */
    static final class Color extends SelectorEnumeration {
        static final Color RED = new Color("red", "Red");
        static final Color BLUE = new Color("blue", "Blue");
        /**
         * The lookups take an Enumeration, and elements() hands out a fresh one for each call, so
         * each search starts at the first member.
         */
        private static final Vector<Color> MEMBERS = new Vector<Color>(java.util.Arrays.asList(RED, BLUE));

        private Color(String name, String label) {
            super(name, label);
        }

        static Color fromLabel(String label) {
            return selectorFromLabel(MEMBERS.elements(), label);
        }

        static Color fromString(String name) {
            return selectorFromString(MEMBERS.elements(), name);
        }
    }

    @Test
    public void selectorsAreFoundByLabelAndName() {
        assertSame(Color.BLUE, Color.fromLabel("Blue"));
        // Lookup by name ignores case: "RED" finds the member named red.
        assertSame(Color.RED, Color.fromString("RED"));
        assertEquals("red", Color.RED.toString());
        assertEquals("Red", Color.RED.getLabel());
        try {
            // An unknown label throws instead of returning null.
            Color.fromLabel("Green");
            fail();
        } catch (NoSuchElementException expected) {
            // expected
        }
    }
}

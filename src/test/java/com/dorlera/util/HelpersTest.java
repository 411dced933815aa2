/*
 * Exercises the package's static helpers for strings, collections, validation, assertions,
 * case-insensitive keys, type conversion, rounding, interpolation and property lists, with one
 * test method per group. Each assertion pins one input to the output or exception it must give.
 * The methods share no state apart from the global flag of Assert, which the validator test turns
 * on and off and leaves off in a finally block, so the order JUnit picks does not change any
 * result.
 */
package com.dorlera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

/** String and value helpers. */
public class HelpersTest {

    @Test
    public void stringsAreWrappedSplitAndEscaped() {
        // Text breaks at a space so that no line passes the width of 5: "ab cd" is exactly five
        // characters, so "ef" moves to the next line.
        assertEquals("ab cd|ef", StringUtil.toWrapped("ab cd ef", "|", 5));
        // A word longer than the width stays whole: "abcdefg" has seven characters and is not cut
        // at three, and the break still falls before "hi".
        assertEquals("abcdefg|hi", StringUtil.toWrapped("abcdefg hi", "|", 3));
        assertEquals("short", StringUtil.toWrapped("short", "|", 10));
        // Two separators in a row give an empty field between them, so "a::::b" yields three
        // fields, not two; toTokens below drops empty pieces instead.
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtil.fields("a::::b", "::"));
        // Each supplied field is trimmed and replaces the default at the same position, so
        // "pkcs12" wins over "jks". There is no third field, so its default "pw" is kept.
        assertArrayEquals(new String[] {"x", "pkcs12", "pw"}, StringUtil.substituteSplit(" x , pkcs12", ",", null, "jks", "pw"));
        // Every character of ",;" is a delimiter on its own, the empty piece between ";;" is
        // dropped, and the outer spaces are trimmed.
        assertEquals(Arrays.asList("a", "b", "c"), StringUtil.toTokens(" a,b;;c ", ",;"));
        // "\r\n", "\n" and a lone "\r" all end a line, and the true flag keeps the empty line
        // produced by "\n\n".
        assertEquals(Arrays.asList("one", "", "two", "three"), StringUtil.toLineList("one\r\n\ntwo\rthree", true));
        // With false, empty lines are dropped, and the trailing newline adds no empty last
        // element.
        assertEquals(Arrays.asList("one", "two"), StringUtil.toLineList("one\n\ntwo\n", false));
        assertEquals("a b c", StringUtil.normalizeWhitespace("  a \t b\n\nc "));
        // The target "." is matched literally; as a regular expression it would match every
        // character and give "-----".
        assertEquals("x-y-z", StringUtil.replaceString("x.y.z", ".", "-"));
        assertEquals("tab\\there\\u0100\\\\", StringUtil.toEscaped("tab\there\u0100\\"));
        assertEquals("tab\there\u0100\\", StringUtil.toUnescaped("tab\\there\\u0100\\\\"));
        // Each byte gives two lower-case digits read as unsigned: 10 gives "0a" and -1 gives "ff".
        assertEquals("0aff", StringUtil.toHex(new byte[] {10, -1}));
        assertArrayEquals(new byte[] {10, -1}, StringUtil.fromHex("0AfF"));
        assertEquals("007", StringUtil.zeroFill(7, 3));
        // A negative width pads on the right to the absolute width, here 4, where toWidth with
        // true pads on the left.
        assertEquals("ab  ", StringUtil.pad("ab", -4, ' '));
        assertEquals("**ab", StringUtil.toWidth("ab", 4, '*', true));
        assertEquals("a, b", StringUtil.toListString(Arrays.asList("a", "b"), ", "));
        // Only digits count, so the sign in "-1" is refused; isDecimal allows at most one point.
        assertTrue(StringUtil.isNumeric("0123"));
        assertFalse(StringUtil.isNumeric("-1"));
        assertTrue(StringUtil.isDecimal("1.5"));
        assertFalse(StringUtil.isDecimal("1.5.1"));
        // Text of blanks only counts as empty, and emptyStringToNull maps it to null.
        assertTrue(StringUtil.isEmpty("  "));
        assertNull(StringUtil.emptyStringToNull(" "));
        // The content is random, so only the length can be checked.
        assertEquals(12, StringUtil.randomAlphanumericString(12).length());
        // "abc" has an odd number of digits and "zz" is not hex, and both are refused.
        for (String bad : new String[] {"abc", "zz"}) {
            try {
                StringUtil.fromHex(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
        // A trailing backslash has no character left to escape, so the text is refused.
        try {
            StringUtil.toUnescaped("end\\");
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void collectionsAreSearchedByReference() {
        // The two strings are equal but distinct objects, so the equals-based methods of List
        // could not tell them apart.
        String a = new String("x");
        String b = new String("x");
        List<String> list = new ArrayList<String>(Arrays.asList(a, b, a));
        // a sits at indices 0 and 2, so the last reference is at 2.
        assertEquals(2, CollectionsUtil.lastIndexOfReference(list, a));
        assertEquals(1, CollectionsUtil.indexOfReference(list, b));
        assertTrue(CollectionsUtil.containsReference(list, b));
        assertFalse(CollectionsUtil.containsReference(list, new String("x")));
        // removeObject matches by equals: the first element equal to b is a at index 0, which is
        // removed and returned. The list becomes [b, a], which the next line confirms.
        assertSame(a, CollectionsUtil.removeObject(list, b));
        assertEquals(0, CollectionsUtil.indexOfReference(list, b));
        // replaceObject puts a in place of the first element equal to it, here b at index 0, and
        // returns the element it replaced.
        assertSame(b, CollectionsUtil.replaceObject(list, a));
        assertSame(a, list.get(0));
        List<String> collected = new ArrayList<String>();
        // asIterable lets an Enumeration be used in a for-each loop.
        for (String s : CollectionsUtil.asIterable(new Vector<String>(Arrays.asList("p", "q")).elements())) {
            collected.add(s);
        }
        // The true result reports that the iterator added at least one element.
        assertTrue(CollectionsUtil.addAll(collected, Arrays.asList("r").iterator()));
        assertEquals(Arrays.asList("p", "q", "r"), collected);
    }

    /**
     * Runs the check and requires an IllegalArgumentException whose message contains "v", the
     * parameter name that each refused call passes, so messages must name the bad argument.
     */
    private static void assertRefused(Runnable check) {
        try {
            check.run();
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("v"));
        }
    }

    @Test
    public void validatorAndAssertRefuseBadValues() {
        // notNull refuses only null, so the empty string passes here while notEmpty refuses it
        // below.
        Validator.notNull("x", "");
        Validator.positive("n", 1);
        Validator.notEmpty("list", Arrays.asList(1));
        Validator.isAssignableFrom("type", Number.class, Integer.class);
        assertRefused(() -> Validator.notNull("v", null));
        assertRefused(() -> Validator.notEmpty("v", ""));
        assertRefused(() -> Validator.positive("v", 0));
        assertRefused(() -> Validator.notNegative("v", -1L));
        assertRefused(() -> Validator.notEmpty("v", Collections.emptyMap()));
        assertRefused(() -> Validator.notEmpty("v", new Object[0]));
        assertRefused(() -> Validator.isAssignableFrom("v", Number.class, String.class));
        // With assertions disabled, isTrue(false) has no effect.
        Assert.setAssertionsEnabled(false);
        Assert.isTrue(false);
        Assert.setAssertionsEnabled(true);
        // Once enabled, isTrue throws AssertionError carrying the given text as its message.
        try {
            Assert.isTrue(false, "checked");
            fail();
        } catch (AssertionError expected) {
            assertEquals("checked", expected.getMessage());
        } finally {
            Assert.setAssertionsEnabled(false);
        }
        // The finally block has already turned assertions off, so this shows that notNull ignores
        // the flag.
        try {
            Assert.notNull(null);
            fail();
        } catch (AssertionError expected) {
            // always checked
        }
    }

    @Test
    public void caseMaskComparesWithoutCase() {
        // Equality and hash code ignore case, while toString keeps the spelling the mask was made
        // with.
        assertEquals(CaseMask.make("Hello"), CaseMask.make("hELLO"));
        assertEquals(CaseMask.make("Hello").hashCode(), CaseMask.make("hELLO").hashCode());
        assertNotEquals(CaseMask.make("Hello"), CaseMask.make("Help"));
        assertEquals("Hello", CaseMask.make("Hello").toString());
        // Sorting ignores case too: plain String order would put "B" before "a".
        assertEquals("[a, B, c]", new TreeSet<CaseMask>(Arrays.asList(CaseMask.make("c"), CaseMask.make("B"), CaseMask.make("a"))).toString());
    }

    @Test
    public void valuesAreMadeRoundedAndInterpolated() throws Exception {
        // A primitive target type is answered with its boxed value, here an Integer for int.
        assertEquals(Integer.valueOf(5), ClassUtil.makeInstance(int.class, "5"));
        assertEquals(Boolean.TRUE, ClassUtil.makeInstance(Boolean.class, "true"));
        assertEquals("s", ClassUtil.makeInstance(String.class, "s"));
        assertEquals(Long.class, ClassUtil.primitiveToWrapperClass(long.class));
        try {
            // Text that can't be parsed as the type is refused with IllegalArgumentException.
            ClassUtil.makeInstance(Integer.class, "five");
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }

        // The default mode rounds the half up, 2.345 to 2.35, and DOWN truncates to 2.34; the zero
        // delta demands exactly these doubles.
        assertEquals(2.35, NumberUtil.roundTo(2.345, 2), 0);
        assertEquals(2.34, NumberUtil.roundTo(2.345, 2, RoundingMode.DOWN), 0);
        // Both values round to 1.000 at three places, so they compare equal; at one place, 1.1 is
        // below 1.2.
        assertEquals(0, NumberUtil.compareDouble(1.0001, 1.0002, 3));
        assertEquals(-1, NumberUtil.compareDouble(1.1, 1.2, 1));
        try {
            NumberUtil.roundTo(1.0, -1);
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }

        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("who", "world");
        variables.put("cost", "$5");
        // Names come from the map, "$5" is inserted as it stands, and the unknown ${other} is left
        // untouched.
        assertEquals("hello world for $5, ${other}", new Formatter().interpolate(variables, "hello ${who} for ${cost}, ${other}"));
        assertEquals("a-b", new Formatter().interpolate("x", "b", "a-${x}"));

        // Pairs are split at ';' and at the first '='. A backslash escapes ';' and '=' and writes
        // a newline for "\n", so b becomes "x;y=z" followed by a newline.
        Properties p = PropertyList.make("a=1;b=x\\;y\\=z\\n");
        assertEquals("1", p.getProperty("a"));
        assertEquals("x;y=z\n", p.getProperty("b"));
        // asParameterList gives text that make parses back into equal properties.
        assertEquals(p, PropertyList.make(PropertyList.asParameterList(p)));
        assertTrue(PropertyList.make(null).isEmpty());
        try {
            // A pair without '=' is a ParseException, while a null list gives empty properties.
            PropertyList.make("novalue");
            fail();
        } catch (ParseException expected) {
            // expected
        }
    }
}

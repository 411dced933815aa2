/*
 * Checks the release descriptor shipped as a resource, the digest check that refuses altered
 * descriptor properties, and ReleaseNumber parsing, formatting, comparison and the mapping of the
 * micro field in both directions.
 */
package com.dorlera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

/** Release information. */
public class ReleaseTest {

  @Test
  public void shippedDescriptorLoads() throws Exception {
    // The expected values are those of the descriptor resource on the test class path.
    ReleaseDescriptor rd = ReleaseDescriptor.loadResource();
    assertNotNull(rd);
    assertEquals("Security", rd.name());
    assertEquals("1.0", rd.release());
    assertEquals("1.0.0.000", rd.version());
    assertArrayEquals(new int[] {1, 0, 0, 0}, rd.releaseNumber());
    assertEquals(new ReleaseNumber("1.0.0.0"), rd.releaseNumberObject());
    assertEquals(Collections.singletonMap("security", "1.0.0"), rd.modules());
    assertEquals("2026/12/10", rd.buildDate().format(new SimpleDateFormat("yyyy/MM/dd")));
  }

  @Test
  public void descriptorWithAWrongDigestIsRefused() throws Exception {
    Properties p = new Properties();
    // The raw resource is loaded as Properties so that single fields can be altered.
    try (InputStream is = getClass().getClassLoader().getResourceAsStream(ReleaseDescriptor.RESOURCE_PATH)) {
      p.load(is);
    }
    assertNotNull(ReleaseDescriptor.loadProperties(p));
    // A changed field no longer matches the digest, and loadProperties answers null rather than
    // throwing; a malformed digest is refused the same way.
    p.setProperty("Release-Name", "Forged");
    assertNull(ReleaseDescriptor.loadProperties(p));
    p.setProperty("Release-Digest", "not hex");
    assertNull(ReleaseDescriptor.loadProperties(p));
  }

  @Test
  public void numbersParseFormatAndCompare() {
    ReleaseNumber rn = new ReleaseNumber("3.0.1.24");
    // The default form pads only the last field to three digits, so 24 becomes "024"; PADDED pads
    // every field.
    assertEquals("3.0.1.024", rn.toString());
    assertEquals("003.000.001.024", rn.toString(ReleaseNumber.Format.PADDED));
    // Printing stops before the NANO field, so only the first three fields appear.
    assertEquals("3.0.1", rn.toString(ReleaseNumber.Field.NANO, ReleaseNumber.Format.UNPADDED));
    assertEquals(rn, new ReleaseNumber(3, 0, 1, 24));
    // Leading zeros are ignored when parsing, so the padded text equals the plain number.
    assertEquals(rn, new ReleaseNumber("003.000.001.024"));
    assertEquals(rn.hashCode(), new ReleaseNumber(rn).hashCode());
    assertTrue(rn.compareTo(new ReleaseNumber("3.0.2")) < 0);
    assertTrue(rn.compareTo(new ReleaseNumber("3")) > 0);
    // Fields beyond the fourth are kept, and allToString fills the text out to eight fields with
    // zeros.
    assertEquals("4.0.2.14.2.26.0.0", new ReleaseNumber("4.0.2.14.2.26").allToString(ReleaseNumber.Format.UNPADDED));
    assertEquals("004.000.002.014.2.26.0.00", new ReleaseNumber("4.0.2.14.2.26").toReleaseDirectoryString(true));
    // make answers null for a non-numeric field, while the constructor throws on an empty field.
    assertNull(ReleaseNumber.make("1.x"));
    try {
      new ReleaseNumber("1..2");
      fail();
    } catch (IllegalArgumentException expected) {
      // expected
    }
  }

  @Test
  public void compressedMicroValuesMapBothWays() {
    // Three-digit micro values from 913 up are stored as larger numbers, 913 as 1001 and 999 as
    // 1703, while 912 and 1000 are stored as given.
    assertEquals(1001, new ReleaseNumber("1.1.913").field(ReleaseNumber.Field.MICRO));
    assertEquals(1703, new ReleaseNumber("1.1.999").field(ReleaseNumber.Field.MICRO));
    assertEquals(1000, new ReleaseNumber("1.1.1000").field(ReleaseNumber.Field.MICRO));
    assertTrue(!new ReleaseNumber("1.1.1000").equals(new ReleaseNumber("1.1.1704")));
    assertEquals(912, new ReleaseNumber("1.1.912").field(ReleaseNumber.Field.MICRO));
    // The directory string maps the stored value back, so 1001 prints as "913".
    assertEquals("001.001.913.000", new ReleaseNumber("1.1.1001").toReleaseDirectoryString(false));
    assertEquals("001.001.999.000", new ReleaseNumber("1.1.999").toReleaseDirectoryString(false));
    assertEquals("001.001.1000.000", new ReleaseNumber("1.1.1000").toReleaseDirectoryString(false));
  }
}

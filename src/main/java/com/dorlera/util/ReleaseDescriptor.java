package com.dorlera.util;

import com.dorlera.util.log.LogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A descriptor for a generated release.
 */
public final class ReleaseDescriptor {
  /** A log4j logger.  */
  private static final Logger LOG = Logger.getLogger(ReleaseDescriptor.class);
  
  public static final String RESOURCE_NAME = "release.properties";
  public static final String RESOURCE_PATH = "vue/release.properties";

  private static final String VERSION_PREFIX = "Module-";
  
  /** A map of module names to versions. */
  private final Map<String,String> moduleToVersion = new HashMap<String,String>();

  /** The format in which the last build date appears in the resource. */
  private final SimpleDateFormat format =
      new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

  /** The message digest with which the validity of release property sets can be checked. */
  private final MessageDigest md;

  /** The release name. */
  private String name;

  /** The date on which this package was built. */
  private Date built;

  /** The applicaiton's release number. */
  private ReleaseNumber rn;

  /** The release string returned by {@link #release()}. */
  private String releaseString;

  /** The version string returned by {@link #version()}. */
  private String versionString;
  
  
  /** Constructor; initializes a messages digest to use in validation. */
  private ReleaseDescriptor() {
    // md stays null when SHA-1 is unavailable; loadResource returns null in that case.
    MessageDigest dg = null;
    try {
      dg = MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException ex) {
      LOG.warn(new LogMessage("Required message digest alogrithm not available.", ex));
    }
    md = dg;
  }

  /**
   * Returns the date on which the release was built.
   */
  public Date buildDate() { return built; }
  
  /**
   * Populate this object from the passed properties.
   * 
   * @param p the properties
   * @return {@code true} if and only if this object was populated from valid input
   */
  private boolean initialize(Properties p) {
    List<String> keys = new ArrayList<String>(p.size());
    for (Object k : p.keySet())
      keys.add(k.toString());
    // Sorting makes the digest independent of Properties hash order. Release-Digest must be
    // computed over this same sorted sequence of key and value bytes.
    Collections.sort(keys);
    
    // Get the properties we're interested in
    md.reset();
    // Reset because loadResource reuses one descriptor for every candidate resource.
    moduleToVersion.clear();
    byte[] digest = null;
    for (String k : keys) {
      String v = p.getProperty(k, "");
      if (k.startsWith(VERSION_PREFIX)) {
        // String.getBytes() uses the platform default charset, so the digest of non-ASCII text
        // depends on it.
        md.update(k.getBytes());
        md.update(v.getBytes());
        moduleToVersion.put(k.substring(VERSION_PREFIX.length()), v);
      }
      else if ("Release-Number".equals(k)) {
        md.update(k.getBytes());
        md.update(v.getBytes());
        rn = new ReleaseNumber(v.matches("^\\d+(\\.\\d+){3}$") ? v : "2.3");
      }
      else if ("Release-Name".equals(k)) {
        md.update(k.getBytes());
        md.update(v.getBytes());
        name = v;
      }
      else if ("Build-Date".equals(k)) {
        md.update(k.getBytes());
        md.update(v.getBytes());
        try {
          // An unparsable date rejects the whole property set.
          built = Date.parse(v, format);
        }
        catch (ParseException ex) {
          LOG.debug(ex);
          return false;
        }
      }
      else if ("Release-Digest".equals(k)) {
        try {
          // Malformed hex rejects the whole property set. The digest entry itself is never fed
          // into md.
          digest = StringUtil.fromHex(v);
        }
        catch (IllegalArgumentException ex) {
          LOG.debug(ex);
          return false;
        }
      }
    } // for each key-designated property
    
    // Check validity of other properties
    if (!Arrays.equals(digest, md.digest()))
      return false;
    
    releaseString = rn.toString(ReleaseNumber.Field.MICRO, ReleaseNumber.Format.UNPADDED);
    versionString = rn.toString();
    
    return true;
  }
  
  /**
   * @param p the properties describing a release
   * @return a properly validated, initialized descriptor if the passed properties
   *   determine valid input
   */
  public static ReleaseDescriptor loadProperties(Properties p) {
    ReleaseDescriptor rd = new ReleaseDescriptor();
    // Returns null when the properties fail validation.
    return rd.initialize(p) ? rd : null;
  }

  /**
   * Assembles a set of properties from the class loader resource
   * {@value #RESOURCE_PATH} and populates a descriptor with that information.
   *
   * @return the descriptor created from the resource
   */
  public static ReleaseDescriptor loadResource() {
    ReleaseDescriptor rd = new ReleaseDescriptor();
    if (rd.md == null)
      return null;
    Iterable<URL> urls;
    try {
      // Every resource with this path on the class path is a candidate; the first to validate, in
      // class loader order, wins.
      urls = CollectionsUtil.asIterable(ReleaseDescriptor.class.getClassLoader().getResources(RESOURCE_PATH));
    }
    catch (IOException ex) {
      LOG.debug(ex);
      return null;
    }
    for (URL url : urls) {
      InputStream is = null;
      try {
        Properties p = new Properties();
        is = url.openStream();
        p.load(is);
        // A failed candidate falls through to the next resource.
        if (rd.initialize(p))
          return rd;
      }
      catch (IllegalArgumentException ex) {
        ; // Malformed Unicode escape in property file
      }
      catch (IOException ex) {
        LOG.debug(ex);
      }
      finally {
        FileUtil.closeQuietly(is);
      }
    }

    return null;
  }
  
  /**
   * @return an immutable view of the associated module versions
   */
  public Map<String,String> modules() {
    // A read-only view, not a copy, of the module map.
    return Collections.unmodifiableMap(moduleToVersion);
  }

  /**
   * Returns the release name.
   */
  public String name() { return name; }

  /**
   * Convenience method that returns a single-token representation of the current
   * release number.
   */
  public String release() { return releaseString; }

  /**
   * @return copies of the four-field values of this object's associated release number, 
   *   entered starting with the most significant
   */
  public int[] releaseNumber() {
    // Fields are copied in Field declaration order, and slots past the last field stay 0.
    final int[] n = new int[] { 0, 0, 0, 0 };
    int i = 0;
    for (ReleaseNumber.Field f : ReleaseNumber.Field.values()) {
      if (i >= n.length)
        break;
      n[i++] = rn.field(f);
    }
    
    return n;
  }

  /**
   * Return the release number.
   *
   * @return the {@code ReleaseNumber} of this release
   */
  public ReleaseNumber releaseNumberObject() { return rn; }

  /**
   * An extended version of the {@code release} property, which includes all
   * resolution to the smallest value.
   */
  public String version() { return versionString; }
  
}

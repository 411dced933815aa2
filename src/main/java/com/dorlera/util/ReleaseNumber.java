package com.dorlera.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * Implements a version number consisting of numeric dot-delimited fields ordered from major to minor.  An example of a release number is {@code 3.0.1.24}.  Up to
 * eight fields are supported, so {@code 4.0.2.14.2.26} is valid as well.
 *
 */
public final class ReleaseNumber implements Comparable<ReleaseNumber> {
  /**
   * Declares format options for output.
   */
  public static enum Format {
    PADDED(3, 3, 3, 3, 0, 0, 0, 2),
    NORMAL(0, 0, 0, 3, 0, 0, 0, 0),
    UNPADDED(0, 0, 0, 0, 0, 0, 0, 0);

    private final transient Map<Field, Integer> fieldToWidth = new EnumMap<Field, Integer>(Field.class);

    Format(final int... widths) {
      int index = 0;

      for (final Field f : Field.values()) {
        // Every Field gets an entry, so render never looks up a missing width.
        fieldToWidth.put(f, index < widths.length ? widths[index++] : 0);
      }
    }

    String render(final Field f, final int v) {
      return StringUtil.zeroFill(v, fieldToWidth.get(f));
    }
  }

  /**
   * Declares field significance.
   */
  public static enum Field {
    MAJOR, MINOR, MICRO {
      @Override
      int compressed(final int v) {
        // MICRO values 1001 to 1703 whose last two digits are 1 to 12 pack into 913 to 999: 1001
        // gives 913, 1112 gives 936 and 1703 gives 999. Every other value passes through
        // unchanged.
        return 1001 > v || 1703 < v ? v : 1 > v % 100 || 12 < v % 100 ? v : 912 + 12 * ((v - 1000) / 100) + v % 100;
      }

      @Override
      int standard(final int v) {
        // Inverse of compressed over 913 to 999: 913 gives 1001, 936 gives 1112 and 999 gives
        // 1703. Every other value passes through unchanged.
        return 913 > v || 999 < v ? v : 100 * (9 + (v - 901) / 12) + 1 + (v - 901) % 12;
      }
    },
    NANO, TD_MAJOR, TD_MINOR, TD_MICRO, TD_NANO;
    /**
     * Indicates where the extended subfields start.
     */
    public static final Field FIRST_EXTENDED = TD_MAJOR;

    int compressed(final int r) {
      return r;
    }

    boolean isCanonical() {
      // True only for MAJOR through NANO, the fields that toString shows.
      return Field.FIRST_EXTENDED.compareTo(this) > 0;
    }

    int standard(final int r) {
      return r;
    }
  }

  /**
   * Creates a new instance based on integer proper fields.
   *
   * @param   proper  {@code int} field values, from major to minor.
   * @throws  IllegalArgumentException  if {@link proper} is {@code null}.
   */
  public ReleaseNumber(final int... proper) {
    if (null == proper) {
      throw new IllegalArgumentException("No values.");
    }
    // Wide means more than four values were given. It decides whether the release directory string
    // shows all eight fields.
    wide = isWide(proper.length);
    int next = 0;

    for (final Field f : Field.values()) {
      // Values are stored in standard form, so 913 and 1001 given as MICRO build equal numbers.
      // Missing fields become 0, and values past the eighth are ignored.
      members.put(f, next < proper.length ? f.standard(proper[next++]) : 0);
    }
  }

  /**
   * Copy constructor.
   *
   * @param   rn  {@link ReleaseNumber} to be copied.
   * @throws  IllegalArgumentException  if {@link rn} is {@code null}.
   */
  public ReleaseNumber(final ReleaseNumber rn) {
    if (null == rn) {
      throw new IllegalArgumentException("No release number.");
    }
    members.putAll(rn.members);
    wide = rn.wide;
  }

  /**
   * Creates a new instance given a {@link String} in {@link Format#NORMAL} or {@link Format#PADDED} format (they cannot be distinguished this way).
   *
   * @param   rn  {@link String} to be parsed.
   * @throws  IllegalArgumentException  if {@link rn} is {@code null}.
   * @throws  IllegalArgumentException  if {@link rn} is not in {@link Format#NORMAL} or {@link Format#PADDED} format.
   */
  public ReleaseNumber(final String rn) {
    if (null == rn) {
      throw new IllegalArgumentException("No string.");
    }
    // An empty string passes and is read as 0. Signs, blanks and empty fields such as 1..2 are
    // rejected.
    if (!rn.matches("^((\\d+)(\\.\\d+)*)?$")) {
      throw new IllegalArgumentException(String.format("Not a release number: \"%s\".", rn));
    }
    final String[] flds = (0 == rn.length() ? "0" : rn).split("\\.");

    // The key reads index next before the value argument increments it, so both refer to the same
    // field. A field too large for int makes Integer.valueOf throw NumberFormatException, which is
    // an IllegalArgumentException, so make returns null for it as well.
    for (int i = 0, next = 0, limit = Field.values().length; limit > next; members.put(Field.values()[next], Field.values()[next++].standard(i < flds.length ? Integer.valueOf(flds[i++])
            : 0)))
      ;
    wide = isWide(flds.length);
  }

  /**
   * Gets all supported fields.
   *
   * @return  An array of {@code int} fields in the standard {@link Format#NORMAL} format.
   */
  public int[] allFields() {
    // EnumMap iterates in Field order and every constructor fills all eight fields. The array
    // therefore always has eight entries, major first.
    final Integer[] v = members.values().toArray(new Integer[members.size()]);
    final int[] f = new int[v.length];

    for (int i = 0, limit = f.length; limit > i; i++) {
      f[i] = v[i];
    }
    return f;
  }

  /**
   * Gets a {@link String} representation of all supported fields.
   *
   * @param   format  {@link Format} of the {@link String}.
   * @return  string representation.
   */
  public String allToString(final Format format) {
    return asString(null, format, true);
  }

  private String asString(final Field bound, final Format format, final boolean standard) {
    final StringBuilder sb = new StringBuilder();
    fields: for (final Map.Entry<Field,Integer> entry : members.entrySet()) {
      final Field f = entry.getKey();

      // A null bound never matches, so all fields are written.
      if (f == bound) {
        break fields;
      }
      final int v = standard ? entry.getValue().intValue() : f.compressed(entry.getValue().intValue());

      sb.append(format.render(f, v)).append('.');
    }
    // Drops the separator appended after the last field.
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Compares this {@link ReleaseNumber} with another.
   */
  @Override
  public int compareTo(final ReleaseNumber o) {
    // Fields compare major first. Wide is ignored, so 1.2 and 1.2.0.0.0 are equal.
    compare: for (final Field f : Field.values()) {
      final int l = members.get(f), r = o.members.get(f);

      if (l != r) {
        return l < r ? -1 : 1;
      }
    }
    return 0;
  }

  @Override
  public boolean equals(final Object o) {
    return o == this || null != o && o instanceof ReleaseNumber && 0 == compareTo((ReleaseNumber)o);
  }

  /**
   * Gets the value of a specific field.
   *
   * @param   f  {@link Field} whose value is to be returned.
   * @return  {@code int} value of the field.
   */
  public int field(final Field f) {
    return members.get(f);
  }

  @Override
  public int hashCode() {
    // Uses only field values, which keeps it consistent with equals.
    int result = 17;
    for (final Field f : Field.values()) {
      result = 31 * result + members.get(f);
    }
    return result;
  }

  private static boolean isWide(final int count) {
    // FIRST_EXTENDED has ordinal 4, so five or more values count as wide.
    return count > Field.FIRST_EXTENDED.ordinal();
  }

  /**
   * Tries to parse a {@link String}, yielding a non-{@code null} {@link ReleaseNumber} instance if successful.
   *
   * @param   rn  {@link String} to be parsed.
   * @return  a non-{@code null} {@link ReleaseNumber} instance on success, {@code null} if {@link rn} is {@code null}or not in release number format.
   */
  public static ReleaseNumber make(final String rn) {
    if (null == rn) {
      return null;
    }
    try {
      return new ReleaseNumber(rn);
    }
    catch (final IllegalArgumentException x) {
      return null;
    }
  }

  /**
   * Gets a {@link String} representation suitable for a release directory.
   *
   * @param   standard  {@code true} for standard field values, {@code false} for compressed ones.
   * @return  directory string.
   */
  public String toReleaseDirectoryString(final boolean standard) {
    return asString(wide ? null : Field.FIRST_EXTENDED, Format.PADDED, standard);
  }

  /**
   * Gets a {@link String} representation appropriate for display.
   *
   * @return    {@link String} representation in {@link Format#NORMAL} form.
   */
  @Override
  public String toString() {
    return toString(Field.FIRST_EXTENDED, Format.NORMAL);
  }

  /**
   * Gets a {@link String} representation in the specified format.
   *
   * @param   format  {@link Format} of the {@link String}.
   * @return  string representation.
   */
  public String toString(final Format format) {
    return toString(Field.FIRST_EXTENDED, format);
  }

  /**
   * Gets a {@link String} representation in the specified format.
   *
   * @param   bound   first {@link Field} not to be included, or {@code null} for all fields.
   * @param   format  {@link Format} of the {@link String}.
   * @return  string representation.
   */
  public String toString(final Field bound, final Format format) {
    return asString(bound, format, true);
  }

  /**
   * Field values keyed by {@link Field}.
   */
  private final Map<Field, Integer> members = new EnumMap<Field, Integer>(Field.class);

  /**
   * {@code true} if more fields were given than precede {@link Field#FIRST_EXTENDED}.
   */
  private final boolean wide;
}

package com.dorlera.util;

import java.util.Locale;

/**
 * Wrapper around a string that delivers strings with case information
 * masked
 *
 */
public final class CaseMask implements CharSequence, Comparable<CaseMask>
{

  /** String to be case masked for comparisons. */
  private final String s;
  /** Mask hash value. */
  private final int hash;

  /**
   * Private constructor to prevent external instantiation; use factory
   * method below to ensure no null pointers.
   *
   * @param   s  String to be case masked.
   */
  private CaseMask(final String s)
  {
    this.s = s;
    // Upper-casing and then lower-casing mirrors the case folding equalsIgnoreCase applies. This
    // keeps strings it treats as equal on the same hash. Locale.ENGLISH keeps the mapping
    // independent of the default locale.
    hash = s.toUpperCase(Locale.ENGLISH).toLowerCase(Locale.ENGLISH).hashCode();
  }

  /**
   * See <code>java.lang.String.charAt(int)</code>.
   */
  public char charAt(final int index)
  {
    return s.charAt(index);
  }

  /**
   * See <code>java.lang.String.compareToIgnoreCase(java.lang.String)</code>.
   */
  public int compareTo(final CaseMask o)
  {
    // Ordering ignores case in the same way equals does, so sorted and hashed collections agree.
    return s.compareToIgnoreCase(o.s);
  }

  /**
   * See <code>java.lang.String.equalsIgnoreCase(java.lang.String)</code>.
   */
  public boolean equals(final Object o)
  {
    return this == o ||
           ((o instanceof CaseMask) && s.equalsIgnoreCase(((CaseMask) o).s));
  }

  /**
   * Returns a case-masked hash code.
   *
   * @return  Case-masked hash code.
   */
  public int hashCode()
  {
    return hash;
  }

  /**
   * See <code>java.lang.String.length()</code>.
   *
   */
  public int length()
  {
    return s.length();
  }

  /**
   * Factory method for instantiation.
   *
   * @param   s  String required instantiation argument.
   *
   * @return  New <code>CaseMask</code> instance around <code>s</code>.
   */
  public static CaseMask make(final String s)
  {
    // Null is rejected here because the constructor dereferences s.
    Validator.notNull("s", s);
    return new CaseMask(s);
  }

  /**
   * See <code>java.lang.String.subSequence(int, int)</code>.
   */
  public CharSequence subSequence(final int start, final int end)
  {
    return s.subSequence(start, end);
  }

  /**
   * This method returns an unmasked <code>String</code> representation.
   *
   * @return  (Unmasked) <code>String</code> representation of the <code>CaseMask</code>.
   */
  @Override
  public String toString()
  {
    // The original casing is preserved; only comparisons and hashing ignore it.
    return s;
  }
  
}

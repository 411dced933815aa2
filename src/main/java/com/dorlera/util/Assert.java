package com.dorlera.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides facilities for conditional assertion.
 *
 */
public final class Assert {

  /** System property for toggling assertions. */
  public static final String ASSERTIONS_PROPERTY = "vue.assertions";
  /** Property value that enables assertions. */
  public static final String ASSERTIONS_ENABLED = "enabled";

  /** Whether assertions are enabled. */
  private static final AtomicReference<Boolean> assertionsEnabled = new AtomicReference<Boolean>();

   /**
   * Private constructor prevents instantiation
   */
  private Assert() {
  }

  /**
   * Returns whether assertions are enabled.
   *
   * @return  <code>true</code> if assertions are enabled, <code>false</code> otherwise.
   */
  public static boolean assertionsEnabled()
  {
    // The system property is read lazily on the first call and then kept. Concurrent first calls
    // may each read it, which gives the same value unless the property changes in between.
    if (assertionsEnabled.get() == null) {
      // equalsIgnoreCase returns false for a null property, so an unset property disables
      // assertions. "ENABLED" and "Enabled" also enable them.
      assertionsEnabled.set(ASSERTIONS_ENABLED.equalsIgnoreCase(
        System.getProperty(ASSERTIONS_PROPERTY)));
    }
    return assertionsEnabled.get();
  }

  /**
   * If assertions are enabled and the assertion is false, throws an
   * <code>AssertionError<code>. Otherwise, this method is a no-op.
   *
   * @param   assertion  The assertion that should be true.
   */
  public static void isTrue(boolean assertion) {
    // The assertion expression is evaluated by the caller before this call even when assertions
    // are disabled.
    if (assertionsEnabled() && !assertion) {
      throw new AssertionError();
    }
  }

  /**
   * If assertions are enabled and the assertion is false, throws an
   * <code>AssertionError<code>. Otherwise, this method is a no-op.
   *
   * @param   assertion  The assertion that should be true.
   * @param   text  Text of the assertion error.
   */
  public static void isTrue(boolean assertion, String text) {
    if (assertionsEnabled() && !assertion) {
      throw new AssertionError(text);
    }
  }

  /**
   * If <code>o</code> is <code>null</code>, this method throws an
   * <code>AssertionError<code>, regardless of whether assertions are enabled.
   * Otherwise, this method is a no-op.
   *
   * @param   o  Object to test for non-nullity.
   */
  public static void notNull(Object o) {
    if (o == null) {
      throw new AssertionError("Assertion failed, object null.");
    }
  }

  /**
   * If <code>o</code> is <code>null</code>, this method throws an
   * <code>AssertionError<code>, regardless of whether assertions are enabled.
   * Otherwise, this method is a no-op.
   *
   * @param   o  Object to check for null.
   * @param   text  Text of the assertion error.
   */
  public static void notNull(Object o, String text) {
    if (o == null) {
      throw new AssertionError(text);
    }
  }

  /**
   * Turns on or off assertions at runtime.
   *
   * @param   enabled  <code>true</code> to enabled assertions and
   *                   <code>false</code> to disable assertions.
   */
  public static void setAssertionsEnabled(boolean enabled)
  {
    // Once set here, the system property is no longer consulted.
    assertionsEnabled.set(enabled);
  }
}

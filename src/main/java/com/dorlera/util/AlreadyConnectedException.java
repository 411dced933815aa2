package com.dorlera.util;

/**
 * Indicates that a connection is already established.
 *
 */
@SuppressWarnings("serial")
public class AlreadyConnectedException extends Exception {

  /**
   * Default constructor.
   */
  public AlreadyConnectedException()
  {
  }

  /**
   * Constructor that wraps an entire message string in this exception.
   *
   * @param   msg  Message to be in the exception.
   */
  public AlreadyConnectedException(final String msg)
  {
    // The message is passed through unchanged. This is a checked exception, so callers must catch
    // or declare it.
    super(msg);
  }
}

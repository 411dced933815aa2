package com.dorlera.util;

/**
 * Instances of this interface can be closed with an exception thrown.
 *
 */
public interface AutoCloseable {

  /**
   * Closes this object, throwing an exception if it cannot be closed.
   *
   * @throws  Exception  If the object cannot be closed for any reason.
   */
  void close() throws Exception;
}

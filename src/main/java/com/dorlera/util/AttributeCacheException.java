package com.dorlera.util;

/**
 * Being a RuntimeException, it can pass through methods such as Source.fetch that declare no
 * checked exceptions.
 */
@SuppressWarnings("serial")
public final class AttributeCacheException extends RuntimeException
{
  
  /**
   * Constructs a new attribute cache exception.
   * 
   */
  public AttributeCacheException()
  {
  }
  
  /**
   * Constructs a new attribute cache exception.
   *
   * @param  message  Exception message.
   */
  public AttributeCacheException(final String message)
  {
    super(message);
  }
  
  /**
   * Constructs a new attribute cache exception.
   *
   * @param  cause  Underlying cause.
   */
  public AttributeCacheException(final Throwable cause)
  {
    super(cause);
  }
}

/*
 * Unchecked exception BlockingQueue throws once closed, on enqueue or empty dequeue.
 */
package com.dorlera.util;

@SuppressWarnings("serial")
public class ClosedException extends RuntimeException
{
  public ClosedException()
  {
  }

  public ClosedException(String s)
  {
    super(s);
  }
}

package com.dorlera.util;

import java.util.Collection;
import java.util.SortedSet;

/**
 * Indicates that circular references were detected, where each unique
 * subgraph of references is represented in the set of unique sets of
 * each object reference.
 *
 */
public final class CircularReferenceException
  extends RuntimeException
{

  /** Serial version UID. */
  private static final long serialVersionUID = 1l;

  /**
   * Default constructor.
   */
  public CircularReferenceException()
  {
  }

  /**
   * Builds a useful message out of the chain argument.
   *
   * @param   chains  Combination collection of sorted sets of dependencies.
   */
  public CircularReferenceException(final Collection<? extends SortedSet<String>> chains)
  {
    // The message is built before the superclass constructor runs, so this must be a static call.
    this(buildMessage(chains));
  }

  /**
   * Constructs this exception with a particular argument message.
   * 
   * @param   msg  Exception message.
   */
  public CircularReferenceException(final String msg)
  {
    super(msg);
  }

  /**
   * Builds the exception message out of the given dependency set.
   *
   * @param   chains  Combination collection of sorted sets of dependencies.
   *
   * @return  New exception message.
   */
  private static String buildMessage(final Collection<? extends SortedSet<String>> chains)
  {
    final String separator = ", ";
    final StringBuilder names = new StringBuilder();
    names.append("Circular references detected: ");
    for (SortedSet<String> chain : chains) {
      names.append("(");
      for (String name : chain) {
        names.append("\"").append(name).append("\"").append(separator);
      }
      if (!chain.isEmpty()) {
        // This drops the separator after the last name. An empty chain renders as "()".
        names.setLength(names.length() - separator.length());
      }
      names.append(")").append(separator);
    }
    if (!chains.isEmpty()) {
      // This drops the separator after the last chain. For example, chains {a, b} and {c} give:
      // Circular references detected: ("a", "b"), ("c").
      names.setLength(names.length() - separator.length());
    }
    return names.toString();
  }

}

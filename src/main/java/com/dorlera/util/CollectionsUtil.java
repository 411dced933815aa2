package com.dorlera.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Provides useful utility methods.
 *
 */
public final class CollectionsUtil {

  /**
   * Constructor private to prevent instantiation.
   */
  private CollectionsUtil() {
    // Throwing here also blocks instantiation through reflection.
    throw new AssertionError();
  }

  /**
   * Adds all elements of the iterator to the collection, synchronized on the collection.
   *
   * Warning: Do not pass iterators over concurrent collections into this
   * method, you may not get the results you expect (e.g., dups or missing
   * elements). A concurrent collection may alter its internal state as the
   * method works with the given iterator so the input iterator may allow the
   * same element to be passed into the method more than once.
   *
   * @param   c  A non-null collection.
   * @param   i  A non-null iterator over elements of type <code>E</code>.
   *
   * @return  <code>true</code> if any elements were added to the target collection,
   *          <code>false</code> if the target collection is unchanged.
   *
   * @throws  IllegalArgumentException  If either argument is <code>null</code>.
   */
  public static <E> boolean addAll(final Collection<E> c, final Iterator<? extends E> i)
  {
    if (c == null) {
      throw new IllegalArgumentException("No collection.");
    }
    if (i == null) {
      throw new IllegalArgumentException("No iterator.");
    }
    boolean changed = false;
    // Locking on the collection matches the monitor that Collections.synchronized wrappers use.
    // The whole batch is then atomic with respect to other code holding that monitor.
    synchronized (c) {
      while (i.hasNext()) {
        // With |=, the result stays true once any single add changes the collection. Duplicates
        // rejected by a Set leave it false.
        changed |= c.add(i.next());
      }
      return changed;
    }
  }

  /**
   * Adapts a <code>java.util.Enumeration</code> to the <code>Iterable</code>
   * pattern.
   *
   * @param   <T>  Parameterized type of the <code>Enumeration</code>.
   * @param   e  Non-null <code>Enumeration</code>.
   *
   * @return  Non-null <code>Iterable</code> wrapping <code>e</code>.
   *
   * @throws  IllegalArgumentException  If <code>e</code> is <code>null</code>.
   */
  public static <T> Iterable<T> asIterable(final Enumeration<T> e)
  {
    if (e == null) {
      throw new IllegalArgumentException("No Enumeration.");
    }
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        // Every call wraps the same Enumeration, so the Iterable can be traversed once; a second
        // loop finds it exhausted.
        return CollectionsUtil.asIterator(e);
      }
    };
  }

  /**
   * Adapts a Iterator to the <code>Iterable</code> interface. The wrapped iterator is
   * returned in the <code>Iterable.iterator()</code> method.
   *
   * @param   <T>  Parameterized type of the <code>Iterator</code>.
   * @param   i  Non-null <code>Iterator</code>.
   *
   * @return  Non-null <code>Iterable</code> wrapping <code>i</code>.
   *
   * @throws  IllegalArgumentException  If <code>i</code> is <code>null</code>.
   */
  public static <T> Iterable<T> asIterable(final Iterator<T> i)
  {
    if (i == null) {
      throw new IllegalArgumentException("No Iterator.");
    }
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        // The same Iterator is returned every time, so only the first traversal yields elements.
        return i;
      }
    };
  }

  /**
   * Adapts a <code>java.util.Enumeration</code> to the <code>Iterator</code>
   * pattern.
   *
   * @param   <E>  Parameterized type of the Enumeration.
   * @param   e  Non-null Enumeration.
   *
   * @return  Non-null Iterator wrapping <code>e</code>.
   *
   * @throws  IllegalArgumentException  If <code>e</code> is <code>null</code>.
   */
  public static <E> Iterator<E> asIterator(final Enumeration<E> e)
  {
    if (e == null) {
      throw new IllegalArgumentException("No Enumeration.");
    }
    return new Iterator<E>() {
      public boolean hasNext() {
        return e.hasMoreElements();
      }
      public E next() {
        return e.nextElement();
      }
      public void remove() {
        // Enumeration offers no removal, so this is always rejected.
        throw new UnsupportedOperationException("Unsupported: Iterator.remove()");
      }
    };
  }

  /**
   * Returns whether <code>c</code> contains <code>target</code> by
   * reference-only.
   *
   * @param   c  Non-null target collection.
   * @param   target  Possibly null target to be found in <code>c</code>.
   *
   * @return  <code>true</code> if <code>c</code> contains the target given by
   *          reference.
   *
   * @throws  IllegalArgumentException  If <code>c</code> is <code>null</code>.
   */
  public static boolean containsReference(final Collection<?> c, final Object target)
  {
    if (c == null) {
      throw new IllegalArgumentException("No collection.");
    }
    boolean found = false;
    // The iteration holds the collection's monitor. With ==, an equal but distinct object does not
    // match, while a null target matches a null element.
    synchronized (c) {
      for (Object o : c) {
        if (o == target) {
          found = true;
          break;
        }
      }
      return found;
    }
  }

  /**
   * Returns the index of <code>target</code> in <code>list</code> by
   * reference. The method complements <code>List.indexOf(Object)</code>,
   * which compares by equality.
   *
   * @param   list  Non-null target collection/list.
   * @param   target  Possibly null target, can be non-member of <code>list</code>.
   *
   * @return  Zero-based index of <code>target</code> in <code>list</code>. Returns
   *          -1 if the target is not a member (of the target list).
   *
   * @throws  IllegalArgumentException  If <code>list</code> is <code>null</code>.
   */
  public static int indexOfReference(final List<?> list, final Object target)
  {
    if (list == null) {
      throw new IllegalArgumentException("No collection.");
    }
    int index = -1;
    synchronized (list) {
      // The size is read once under the monitor. This relies on other writers synchronizing on the
      // same list.
      final int limit = list.size();
      for (int i = 0; i < limit; i++) {
        if (target == list.get(i)) {
          index = i;
          break;
        }
      }
      return index;
    }
  }

  /**
   * Returns the last index of <code>target</code> in <code>list</code> by
   * reference.
   *
   * @param   list  Non-null target collection/list.
   * @param   target  Possibly null target, can be non-member of <code>list</code>.
   *
   * @return  Zero-based index of <code>target</code> in <code>list</code>. Returns
   *          -1 if the target is not a member (of the target list).
   *
   * @throws  IllegalArgumentException  If <code>list</code> is <code>null</code>.
   */
  public static int lastIndexOfReference(final List<?> list, final Object target)
  {
    if (list == null) {
      throw new IllegalArgumentException("No collection.");
    }
    int index = -1;
    synchronized (list) {
      // The scan runs from the end, so the first hit is the last occurrence.
      for (int i = list.size() - 1; i >= 0; i--) {
        if (target == list.get(i)) {
          index = i;
          break;
        }
      }
      return index;
    }
  }

  /**
   * Removes only the first instance of the specified element, returning a
   * reference to the removed element (if any). The object being removed is
   * retrieved via the <code>equals(Object)</code> method.
   *
   * @param   list  A non-null list collection.
   * @param   target  A non-null target to be removed from <code>list</code>.
   *
   * @return  The first instance of the specified element, as determined by testing
   * <code>target.equals(Object)</code> against elements in <code>list</code>.
   *
   * @throws  IllegalArgumentException  If <code>list</code> or <code>target</code>
              is <code>null</code>.
   */
  public static <E> E removeObject(final List<E> list, final Object target)
  {
    if (list == null) {
      throw new IllegalArgumentException("No list.");
    }
    if (target == null) {
      throw new IllegalArgumentException("No target.");
    }
    synchronized (list) {
      E removed = null;
      // The loop stops at the first match, so later equal elements remain.
      for (Iterator<E> i = list.iterator(); i.hasNext() && (removed == null); ) {
        E member = i.next();
        // The target's equals decides the match, and a null member never matches because target is
        // non-null.
        if (target.equals(member)) {
          i.remove();
          removed = member;
        }
      }
      return removed;
    }
  }

  /**
   * Replaces 'target' object in 'list', if any, with 'target'. The method is
   * synchronized on 'list' for the replacement.
   *
   * @param  list  A non-null List.
   * @param  target  Element to replace.
   *
   * @return  Replaced object.
   *
   * @throws  IllegalArgumentException  If <code>list</code> or
   *            <code>target</code> is <code>null</code>.
   */
  public static <E> E replaceObject(final List<E> list, final E target)
  {
    if (list == null) {
      throw new IllegalArgumentException("No list.");
    }
    if (target == null) {
      throw new IllegalArgumentException("No target.");
    }
    synchronized (list) {
      // indexOf matches by equals, so an equal element is swapped for this instance. For example,
      // given [a1] with a1.equals(a2), passing a2 returns a1 and leaves [a2]. If nothing is equal,
      // the list is unchanged and null is returned.
      int i = list.indexOf(target);
      return (i > -1) ? list.set(i, target) : null;
    }
  }

}

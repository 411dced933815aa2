package com.dorlera.util;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that provides facilities for class retrieval.
 *
 */
public class ClassUtil {

  /** Maps primitive to wrapper classes. */
  private static final Map<Class, Class> PRIMITIVE_TO_WRAPPER = new HashMap<Class, Class>(9);

  static {
    // Every primitive, including void, is mapped so that primitiveToWrapperClass finds a wrapper
    // for any primitive.
    PRIMITIVE_TO_WRAPPER.put(Boolean.TYPE, Boolean.class);
    PRIMITIVE_TO_WRAPPER.put(Byte.TYPE, Byte.class);
    PRIMITIVE_TO_WRAPPER.put(Character.TYPE, Character.class);
    PRIMITIVE_TO_WRAPPER.put(Double.TYPE, Double.class);
    PRIMITIVE_TO_WRAPPER.put(Float.TYPE, Float.class);
    PRIMITIVE_TO_WRAPPER.put(Integer.TYPE, Integer.class);
    PRIMITIVE_TO_WRAPPER.put(Long.TYPE, Long.class);
    PRIMITIVE_TO_WRAPPER.put(Short.TYPE, Short.class);
    PRIMITIVE_TO_WRAPPER.put(Void.TYPE, Void.class);
  }

  /**
   * Private constructor prevents instantiation.
   */
  private ClassUtil() {}
  
  /**
   * Attempts to create an instance of the given type from the provided string. The provided
   * type must provide a public constructor that accepts the given string. Primitive
   * types are mapped to their wrapper classes. The following classes provide
   * string constructors:
   *
   *  <ul>
   *    <li><code>Boolean</code></li>
   *    <li><code>Byte</code></li>
   *    <li><code>Double</code></li>
   *    <li><code>Float</code></li>
   *    <li><code>Integer</code></li>
   *    <li><code>Long</code></li>
   *    <li><code>Short</code></li>
   *  </ul>
   *
   * @param   <T> Target class parameter type.
   * @param   type  Target class. Parameter type to resulting object.
   * @param   parsed String from which the object is constructed.
   *
   * @return  Instantiated type <code>T</code>.
   *
   * @throws  IllegalArgumentException  If the class does not provide a string constructor.
   */
  @SuppressWarnings("unchecked")
  public static <T> T makeInstance(final Class<T> type, final String parsed)
  {
    if (type == null) {
      throw new IllegalArgumentException("No type.");
    }
    if (parsed == null) {
      throw new IllegalArgumentException("No string.");
    }
    // A String target is returned as is, without constructing a new instance.
    if (String.class.equals(type)) {
      return type.cast(parsed);
    }
    try {
      // For example, int.class with "42" invokes new Integer("42"). Character and Void have no
      // String constructor, so char and void end in the generic failure below.
      return (T)
        primitiveToWrapperClass(type).getConstructor(String.class).newInstance(parsed);
    } catch (InvocationTargetException ex) {
      // InvocationTargetException means the constructor itself rejected the text, for example
      // "abc" for Integer. The input is therefore included in the message.
      throw new IllegalArgumentException(
        "Cannot instantiate " + type.getName() + " from \"" + parsed + "\".", ex);
    } catch (Exception ex) {
      // Other failures, such as no public String constructor or an abstract type, do not depend on
      // the input, so it is left out of the message.
      throw new IllegalArgumentException(
        "Cannot instantiate from string: " + type.getName() + ".", ex);
    }
  }
  
  /**
   * Returns the wrapper class for the given primitive. If the given class is
   * not a primitive, the method returns it as the return value.
   *
   *
   * @param   p  Primitive class to convert to a wrapper class.
   *
   * @return  Wrapper class, or <code>p</code> if it is not a primitive.
   */
  public static Class primitiveToWrapperClass(final Class p)
  {
    if (p == null) {
      throw new IllegalArgumentException("No primitive.");
    }
    if (!(p.isPrimitive())) {
      return p;
    }
    final Class wrapper = PRIMITIVE_TO_WRAPPER.get(p);
    if (wrapper == null) {
      throw new AssertionError("No wrapper for " + p.getClass().getName() + ".");
    }
    return wrapper;
  }
  
}

package com.dorlera.util;

/**
 * Declares only reading and navigation methods; there are no put, remove or flush operations, so
 * callers cannot change a node through this interface.
 */
public interface Preferences {

  String absolutePath();

  String[] childrenNames() throws BackingStoreException;

  String get(String key, String def);

  boolean getBoolean(String key, boolean def);

  byte[] getByteArray(String key, byte[] def);

  double getDouble(String key, double def);

  float getFloat(String key, float def);

  int getInt(String key, int def);

  long getLong(String key, long def);

  boolean isUserNode();

  String[] keys() throws BackingStoreException;

  String name();

  Preferences node(String nodeName);

  boolean nodeExists(String nodeName) throws BackingStoreException;

  Preferences parent();

  void sync() throws BackingStoreException;
  
  /**
   * The string used to separate two path elements in the path name of a
   * preference node.  Equals {@code "/"}.
   */
  String PATH_SEPARATOR = "/";

  /** Returns a string representation of this preference node. */
  @Override
  String toString();

}

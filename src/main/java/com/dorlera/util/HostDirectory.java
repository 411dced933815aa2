package com.dorlera.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Definitions and location-services for host directories.
 */
public enum HostDirectory {
  APP("app"),
  BIN("bin"),
  BIOTEMP("biotemp"),
  DB("db"),
  EVT("evt"),
  EXM("exm"),
  JAVA("java"),
  LOCK("lock"),
  LOG("log"),
  MON("mon"),
  RELEASES("releases"),
  /**
   * The on-disk directory name is the constructor argument, not the member name, so this member
   * resolves to "media" under the VUE root.
   */
  STORES("media"),
  TD("td"),
  WKS("wks"); 
  
  private static final Map<HostDirectory,File> memberToLocation;
  
  /**
   * Initialize the map of members to file system paths.
   */
  static {
    // EnumMap iterates in declaration order and rejects null keys; each member gets at most one
    // entry.
    memberToLocation = new EnumMap<HostDirectory,File>(HostDirectory.class);
    
    // Host directories are referenced relative to the VUE root directory 
    final File vueRoot;    
    try {
      // A missing VUERoot ends the static initializer with an exception, so the class fails to
      // load and no member is usable.
      String s = Environment.getCfgParameters("").getProperty("VUERoot");
      if (s == null)
         throw new RuntimeException("VUERoot not set.");
      vueRoot = FileUtil.ensureDirectoryExists(new File(s));
    }
    catch (IOException ex) {
      throw new RuntimeException(
          "VUERoot configuration parameter cannot be read.", ex);
    }
    
    // The VUE root directory itself must exist or resolution fails entirely
    if (vueRoot == null || !vueRoot.isDirectory())
      throw new RuntimeException("No VUEROOT directory.");
    
    /*
     * On the assumption that VUE root directory exists, create a mapping from
     * each directory-designating enumeration member to a file system path.  If
     * the path takes the form of a file instead of a directory, then the first
     * line of that file is read as the path of the directory to use instead.
     */
    BufferedReader in = null;
    // Stays false if any member throws, so the finally below empties the map instead of leaving it
    // partly filled.
    boolean ok = false;
    try {
      for (HostDirectory type : HostDirectory.values()) {
        File target = FileUtil.ensureDirectoryExists(
            new File(vueRoot, type.toString()));
        // A member whose path is neither a directory nor a readable redirect file, or whose
        // redirect is not a directory, gets no entry, and directory() returns null for it.
        if (target.isDirectory())
          memberToLocation.put(type, target);
        else if (target.canRead()) {
          in = new BufferedReader(new FileReader(target));
          File redirected = FileUtil.ensureDirectoryExists(
              new File(in.readLine()));
          if (redirected.isDirectory())
            memberToLocation.put(type, redirected);
          // Closed per member so at most one redirect reader is open at a time.
          FileUtil.closeQuietly(in);
        }
      }
      ok = true;
    }
    catch (Exception ex) {
      throw new RuntimeException("Failed to resolve host directories.", ex);
    }
    finally {
      if (!ok)
        memberToLocation.clear();
      FileUtil.closeQuietly(in);
    }
  }
  
  private final transient String directoryName;
  
  /**
   * Initialize this instance to the indicated directory name.
   */
  private HostDirectory(String dir) { directoryName = dir; }

  /**
   * Returns the file system path for this member.  Throws an
   * {@code IllegalStateException} if no paths have been cached.
   */
  public File directory() {
    // An empty map means resolution was undone; a member merely absent from a filled map returns
    // null rather than throwing.
    if (memberToLocation.isEmpty())
      throw new IllegalStateException(String.format("Not cached: %s.", name()));
    return memberToLocation.get(this);
  }
  
  /**
   * Returns the name of this directory member.
   */
  @Override
  public String toString() { return directoryName; }
}

package com.dorlera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

/**
 * An interprocess lock.  Implemented using the Java {@code FileLock} class; see
 * the online API documentation for attendant semantics and warnings.
 */
public final class InterprocessLock {
  private static final Logger log = Logger.getLogger(InterprocessLock.class);

  /** Lock object. */   private FileLock lock;
  /** The file used to acquire a lock. */   private RandomAccessFile lockFile;
  /** The path to the lock file. */   private final File path;

  /**
   * Creates an instance associated to a lock file.  No file system activity
   * occurs.
   *
   * @param lockFilePath the path to the lock file
   * @throws IllegalArgumentException if {@code lockFilePath} is {@code null}
   */
  public InterprocessLock(final File lockFilePath) {
    if (lockFilePath == null)
      throw new IllegalArgumentException("No lock file path.");
    // Resolved once, so equals and hashCode compare relative and absolute forms of the same path
    // alike.
    path = lockFilePath.getAbsoluteFile();
  }

  /**
   * Reset a held lock and release the file system handle on the lock file.  Does
   * nothing if the lock has not been set.
   */
  public synchronized void clear() {
    // Closing the file closes its channel, which releases the FileLock; the explicit release below
    // runs only when the close fails.
    if (!isSet()) return;
    final RandomAccessFile file = lockFile;
    lockFile = null;
    try {
      file.close();
    }
    catch (IOException ex) {
      log.debug("Failed to close \"" + path + "\".", ex);
      // After a failed close the lock can still be valid, so it is released separately.
      if (lock.isValid()) {
        try {
          lock.release();
        }
        catch (IOException closeEx) {
          log.debug("Failed to release file system lock on \"" + path + "\".", closeEx);
        }
      }
    }
  }

  /** @see java.lang.Object#equals(java.lang.Object) */
  @Override
  public boolean equals(final Object o) {
    // Equality depends only on the lock file path, never on whether either instance holds the
    // lock.
    return
      this == o ||
      o != null &&
      getClass() == o.getClass() &&
      path.equals(((InterprocessLock) o).path);
  }

  /** @see java.lang.Object#finalize() */
  @Override
  protected void finalize() throws Throwable {
    // Releases a lock still held when the instance is collected.
    try {
      clear();
    }
    finally {
      super.finalize();
    }
  }

  /**
   * Get the path to the lock file associated with this lock.
   *
   * @return the lock file path
   */
  public File getLockFile() { return path; }

  /**
   * @see java.lang.Object#hashCode()
   * @see #equals(Object)
   */
  @Override
  public int hashCode() { return path.hashCode(); }

  /**
   * Returns {@code true} if and only if a lock is not held by this process and
   * the lock file exists and is locked by another process or thread.  Never
   * returns {@code true} if the lock is held by this process.  In other words,
   * if this object is in the {@code set} state, this method will always return
   * {@code false}.
   *
   * @return {@code true} if and only if a lock is not held by this process and
   *   the lock file exists and is locked by another process or thread
   * @see java.nio.channels.FileLock#isValid()
   */
  public synchronized boolean isLocked() {
    // A lock held by this process always yields false, and a missing file means no other holder.
    if (isSet() || !path.isFile())
      return false;
    InputStream in = null;
    try {
      try {
        in = new FileInputStream(path);
      }
      catch (FileNotFoundException ex) {
        // The file vanished after the isFile check, which counts as unlocked.
        return false;
      }
      try {
        in.read(); // Reading fails if the file is locked elsewhere
        return false;
      }
      catch (IOException ex) { return true; }
    }
    finally {
      FileUtil.closeQuietly(in);
    }
  }

  /**
   * Returns whether this process holds the lock.
   *
   * @return {@code true} if and only if this process holds the lock
   * @see java.nio.channels.FileLock#isValid()
   */
  public synchronized boolean isSet() { return lock != null && lock.isValid(); }

  /**
   * Attempt to set the lock and create the lock file if the lock is not already
   * held by this process.  Returns whether the lock is held by this process, in
   * which case nothing occurs.
   *
   * @return whether this process holds a new or the existing lock
   * @throws IOException if the lock is not already held by this process and a
   *   problem occurs acquiring it
   */
  public synchronized boolean set() throws IOException {
    boolean set = isSet();
    if (!set) {
      try {
        // Configure file system for lock file
        File parent = path.getParentFile();
        // getParentFile is null for a path with no parent, and then nothing is created.
        if (parent != null && !parent.exists() && !parent.mkdirs())
          throw new IOException("Failed to create directory for \"" + path + "\".");

        // Configure locking capability; the file is closed below if no lock results
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        // Stored before tryLock so the finally below closes the file when tryLock returns null or
        // throws, for example OverlappingFileLockException when this JVM already holds the region.
        lockFile = file;
        FileLock fileLock = file.getChannel().tryLock();
        if (fileLock != null && fileLock.isValid()) {
          lock = fileLock;
        }
      }
      finally {
        // Recomputed from the actual lock state, so the file stays open only while a lock is held.
        set = isSet();
        if (!set && lockFile != null) {
          RandomAccessFile file = lockFile;
          lockFile = null;
          try {
            file.close();
          }
          catch (IOException ex) {
            log.debug("Failed to close \"" + path + "\".", ex);
          }
        }
      }
    }
    return set;
  }
  
}

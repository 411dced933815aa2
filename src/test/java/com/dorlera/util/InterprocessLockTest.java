/*
 * Checks that a lock file held by this process can't be set by another one. A second JVM is
 * started on the same class path, its main tries to set the lock, and the exit code reports the
 * result.
 */
package com.dorlera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InterprocessLockTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Entry point of the second process: exits 0 if it could set the lock, 3 if not. */
  public static void main(String[] args) throws Exception {
    System.exit(new InterprocessLock(new File(args[0])).set() ? 0 : 3);
  }

  /**
   * Uses the running JVM's java binary and class path so the child loads the same classes;
   * inheritIO shows its output here, and waitFor returns its exit code.
   */
  private static int trySetElsewhere(File path) throws Exception {
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), InterprocessLockTest.class.getName(), path.getPath())
        .inheritIO().start();
    return p.waitFor();
  }

  @Test
  public void secondProcessCannotSetAHeldLock() throws Exception {
    // The locks folder doesn't exist in the fresh temporary root, so set has to create it.
    File path = new File(tmp.getRoot(), "locks/app.lock");
    InterprocessLock lock = new InterprocessLock(path);
    assertFalse(lock.isSet());
    assertTrue(lock.set());
    // Setting the lock again while this instance holds it still succeeds.
    assertTrue(lock.set());
    assertTrue(lock.isSet());
    assertEquals(path.getAbsoluteFile(), lock.getLockFile());
    assertEquals(new InterprocessLock(path), lock);
    // isLocked stays false for the holder itself, even though isSet is true.
    assertFalse(lock.isLocked());
    assertEquals(3, trySetElsewhere(path));

    // After clear, the second process can take the lock and exits with 0.
    lock.clear();
    assertFalse(lock.isSet());
    assertEquals(0, trySetElsewhere(path));
  }
}

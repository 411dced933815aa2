/*
 * Checks that HostDirectory entries resolve to folders under the root named in the configuration,
 * and that a file named after an entry inside the root sends that entry to the path written in it.
 * The configuration is set up once in configure through EnvironmentTest.configure, and restore
 * clears the system property afterwards.
 */
package com.dorlera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HostDirectory reads its configuration once per JVM: this class runs in its own fork. */
public class HostDirectoryTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File root;
    private static File elsewhere;

    @BeforeClass
    public static void configure() throws Exception {
        root = new File(tmp.getRoot(), "vue");
        elsewhere = tmp.newFolder("logs-elsewhere");
        // "VUERoot=${base}" shows that a configuration value can refer to an earlier one.
        EnvironmentTest.configure(tmp.getRoot(), "base=" + root.getPath(), "VUERoot=${base}");
        root.mkdirs();
        // The file named "log" in the root holds the path of the other folder, which becomes LOG's
        // directory.
        try (Writer w = new FileWriter(new File(root, "log"))) {
            w.write(elsewhere.getPath() + "\n");
        }
    }

    @AfterClass
    public static void restore() {
        System.clearProperty(Environment.CFG_PROPERTY);
    }

    @Test
    public void directoriesLieUnderTheRootOrWhereAFileRedirects() {
        // Asking for DB returns its folder under the root, and the folder exists afterwards.
        File db = HostDirectory.DB.directory();
        assertEquals(new File(root, "db"), db);
        assertTrue(db.isDirectory());
        // The media folder already exists before STORES is asked for, and STORES resolves to it.
        assertTrue(new File(root, "media").isDirectory());
        assertEquals(new File(root, "media"), HostDirectory.STORES.directory());
        assertEquals(elsewhere, HostDirectory.LOG.directory());
    }
}

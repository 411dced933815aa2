/*
 * Tests reading the configuration file named by the CFG_PROPERTY system property, with ${...}
 * references resolved and entries filtered by a key prefix. configure writes the file and sets
 * that property, and restore clears the property after every test so none leaks into the next. The
 * cases cover plain, system-property, environment and defaulted references, escapes, prefix
 * stripping, the reread check on modification time and a missing file. They also cover the errors
 * for circular, undefined and malformed references. The last test covers the daemon thread helper.
 */
package com.dorlera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvironmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restore() {
        System.clearProperty(Environment.CFG_PROPERTY);
    }

    /** Writes a configuration file (lines as in the file) and names it by vue.cfg. */
    static File configure(File dir, String... lines) throws IOException {
        File cfg = new File(dir, "vue.properties");
        try (Writer w = new FileWriter(cfg)) {
            for (String line : lines) {
                w.write(line + "\n");
            }
        }
        // Every call overwrites the same vue.properties file, so a later configure in one test
        // replaces the earlier contents.
        System.setProperty(Environment.CFG_PROPERTY, cfg.getPath());
        return cfg;
    }

    @Test
    public void referencesAreResolved() throws Exception {
        // ${name} reads another entry, ${sys:...} a system property and ${env:...} an environment
        // variable, and ${name/-default} uses the default when name is undefined; the default may
        // itself hold references. The e line reaches the file as cost \\$5 \\} \\\\, which the
        // properties format reduces to \$5 \} \\, and the resolver turns those into a literal $, }
        // and backslash.
        configure(tmp.getRoot(), "base=/opt/app", "logs=${base}/logs", "home=${sys:user.home}", "shell=${env:PATH}",
            "d=${missing/-fallback}", "n=${missing/-pre${base}post}", "k=${base/-unused}", "e=cost \\\\$5 \\\\} \\\\\\\\",
            "deep=${logs}${d}", "text={a}/-b", "vui.Hypertext.keystore.path=${base}/ks.p12",
            ".SymbolicPath.LOGS=${logs}", "path=${base}/a:${base}/b", "cp=${logs}/a.jar:${base}/b");
        Properties all = Environment.getCfgParameters("");
        assertEquals("/opt/app/logs", all.getProperty("logs"));
        assertEquals(System.getProperty("user.home"), all.getProperty("home"));
        assertEquals(System.getenv("PATH"), all.getProperty("shell"));
        assertEquals("fallback", all.getProperty("d"));
        // The default pre${base}post is itself resolved: pre, then /opt/app, then post.
        assertEquals("pre/opt/apppost", all.getProperty("n"));
        // The default of k is ignored because base is defined.
        assertEquals("/opt/app", all.getProperty("k"));
        assertEquals("cost $5 } \\", all.getProperty("e"));
        // References resolve through other references: logs becomes /opt/app/logs and d becomes
        // fallback, and the two are joined.
        assertEquals("/opt/app/logsfallback", all.getProperty("deep"));
        // Braces without a leading $ are left as plain text.
        assertEquals("{a}/-b", all.getProperty("text"));
        assertEquals("/opt/app/a:/opt/app/b", all.getProperty("path"));
        assertEquals("/opt/app/logs/a.jar:/opt/app/b", all.getProperty("cp"));

        // A prefix keeps only the entries below it and strips the prefix and its dot, which leaves
        // just path here.
        Properties ks = Environment.getCfgParameters("vui.Hypertext.keystore");
        assertEquals(1, ks.size());
        assertEquals("/opt/app/ks.p12", ks.getProperty("path"));
        // A prefix beginning with a dot works the same way, and vui strips only its own segment,
        // keeping the rest of the key.
        assertEquals("/opt/app/logs", Environment.getCfgParameters(".SymbolicPath").getProperty("LOGS"));
        assertTrue(Environment.getCfgParameters("vui").containsKey("Hypertext.keystore.path"));
    }

    @Test
    public void unchangedConfigurationIsNotReread() throws Exception {
        File cfg = configure(tmp.getRoot(), "a=1");
        // Long.MIN_VALUE as the last-read time forces a read, and with null there is no earlier
        // result to reuse.
        Properties first = Environment.getCfgParameters("", null, Long.MIN_VALUE);
        assertEquals("1", first.getProperty("a"));
        // When the file is not newer than the given time, the earlier Properties object itself is
        // returned.
        assertSame(first, Environment.getCfgParameters("", first, cfg.lastModified()));
        configure(tmp.getRoot(), "a=2");
        // The time is pushed two seconds ahead because file times can be coarse, and the rewrite
        // might otherwise keep the same modification time.
        cfg.setLastModified(cfg.lastModified() + 2000L);
        // Against a time one second before the new modification time the file counts as changed,
        // so a new object is read.
        Properties second = Environment.getCfgParameters("", first, cfg.lastModified() - 1000L);
        assertNotSame(first, second);
        assertEquals("2", second.getProperty("a"));
    }

    @Test
    public void noConfigurationIsEmpty() throws Exception {
        // Both with the property unset and with it naming an absent file, the result is empty
        // rather than an exception.
        assertTrue(Environment.getCfgParameters("").isEmpty());
        System.setProperty(Environment.CFG_PROPERTY, new File(tmp.getRoot(), "absent.properties").getPath());
        assertTrue(Environment.getCfgParameters("vue.hub").isEmpty());
    }

    @Test
    public void badReferencesAreReported() throws Exception {
        // a and b refer to each other; the error names the entry a in quotes.
        configure(tmp.getRoot(), "a=${b}", "b=${a}", "c=plain");
        try {
            Environment.getCfgParameters("");
            fail("circular");
        } catch (CircularReferenceException expected) {
            assertTrue(expected.getMessage().contains("\"a\""));
        }
        // An undefined entry, a missing system property and a default that is itself undefined all
        // raise UndefinedPropertyException naming what is missing.
        for (String value : new String[] {"x${undefined}y", "${sys:no.such.property}", "${undefined/-${undefined2}}"}) {
            configure(tmp.getRoot(), "u=" + value);
            try {
                Environment.getCfgParameters("");
                fail(value);
            } catch (UndefinedPropertyException expected) {
                assertTrue(expected.getMessage().contains("undefined") || expected.getMessage().contains("no.such.property"));
            }
        }
        // An unclosed reference, an empty name and a name with a space are syntax errors; they
        // surface as IOException, but not as FileNotFoundException, which keeps them apart from a
        // missing file.
        for (String value : new String[] {"${unclosed", "${}", "${a b}"}) {
            configure(tmp.getRoot(), "bad=" + value);
            try {
                Environment.getCfgParameters("");
                fail(value);
            } catch (IOException expected) {
                assertFalse(expected instanceof java.io.FileNotFoundException);
            }
        }
    }

    @Test
    public void daemonThreadIsMadeNotStarted() {
        Thread t = Environment.makeDaemonThread(new Runnable() {
            public void run() {
            }
        }, "worker");
        assertTrue(t.isDaemon());
        assertEquals("worker", t.getName());
        // makeDaemonThread returns the thread unstarted, so the caller must start it.
        assertEquals(Thread.State.NEW, t.getState());
    }
}

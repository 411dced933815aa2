/*
 * Replaces %NAME% symbols in a path, taking the values either from ".SymbolicPath.NAME" entries of
 * the configuration or from a given Properties table. "%%" stands for a literal percent sign, and
 * an unknown name or an unclosed symbol raises ParseException.
 */
package com.dorlera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolicPathTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clears the configuration property so that the next test starts without one.
     */
    @After
    public void restore() {
        System.clearProperty(Environment.CFG_PROPERTY);
    }

    @Test
    public void symbolsComeFromTheConfiguration() throws Exception {
        EnvironmentTest.configure(tmp.getRoot(), "base=/opt/app", "logs=${base}/logs", ".SymbolicPath.LOGS=${logs}",
            ".SymbolicPath.TMP=/tmp");
        assertEquals("/opt/app/logs/x.log", FileUtil.resolveSymbolicPath("%LOGS%/x.log"));
        // "%TMP%" gives "/tmp", "/100" is copied, "%%" gives one "%", and "%LOGS%" gives the
        // resolved logs path.
        assertEquals("/tmp/100%/opt/app/logs", FileUtil.resolveSymbolicPath("%TMP%/100%%%LOGS%"));
    }

    @Test
    public void symbolsAreReplacedFromATable() throws Exception {
        Properties table = new Properties();
        table.setProperty("A", "alpha");
        assertEquals("x/alpha/y%", FileUtil.resolveSymbolicPath(table, "x/%A%/y%%"));
        assertEquals("plain", FileUtil.resolveSymbolicPath(table, "plain"));
        // "%B%" names no entry in the table, and "%A" has no closing percent sign.
        for (String bad : new String[] {"%B%/x", "x/%A"}) {
            try {
                FileUtil.resolveSymbolicPath(table, bad);
                fail(bad);
            } catch (ParseException expected) {
                // expected
            }
        }
    }
}

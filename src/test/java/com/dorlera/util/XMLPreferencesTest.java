/*
 * Reads small XML files through XMLPreferences, where each element is a node whose attributes are
 * its keys, and repeated sibling elements are addressed with a "[n]" suffix. file() puts an inline
 * DTD before every body, so documents that break it can be refused. The tests cover paths and
 * names, typed getters with defaults, sync rereading the file under its two modes, and the errors
 * for invalid or missing files.
 */
package com.dorlera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLPreferencesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every db element must have a name attribute, and the other attributes are optional; prefs
     * may hold only db elements.
     */
    private static final String DTD = "<!DOCTYPE prefs [<!ELEMENT prefs (db*)><!ELEMENT db EMPTY>"
        + "<!ATTLIST db name CDATA #REQUIRED port CDATA #IMPLIED ratio CDATA #IMPLIED big CDATA #IMPLIED on CDATA #IMPLIED>]>";

    private File file(String body) throws IOException {
        File f = tmp.newFile();
        FileUtil.writeData(f, (DTD + body).getBytes("UTF-8"));
        return f;
    }

    @Test
    public void nodesKeysAndTypedValues() throws Exception {
        File f = file("<prefs><db name='main' port='5432' ratio='0.5' big='12345678901' on='TRUE'/><db name='spare' port='x'/></prefs>");
        // The root is a node above the document element, with path "/", an empty name and no
        // parent.
        Preferences root = XMLPreferences.xmlRoot(f, XMLPreferences.ALLOW_SYNC_ON_ANY_NODE);
        assertEquals("/", root.absolutePath());
        assertEquals("", root.name());
        assertNull(root.parent());
        assertFalse(root.isUserNode());
        assertArrayEquals(new String[] {"prefs"}, root.childrenNames());

        Preferences prefs = root.node("prefs");
        // The first db is plain "db" and the second is "db[2]".
        assertArrayEquals(new String[] {"db", "db[2]"}, prefs.childrenNames());
        Preferences main = prefs.node("db");
        assertEquals("/prefs/db", main.absolutePath());
        assertEquals("main", main.get("name", null));
        assertEquals(5432, main.getInt("port", 0));
        assertEquals(0.5, main.getDouble("ratio", 0), 0);
        assertEquals(0.5f, main.getFloat("ratio", 0), 0);
        assertEquals(12345678901L, main.getLong("big", 0));
        // The boolean parse accepts "TRUE" in upper case.
        assertTrue(main.getBoolean("on", false));
        assertEquals("dflt", main.get("absent", "dflt"));
        // A key whose text can't be parsed as the requested type falls back to the default, just
        // as an absent key does.
        assertEquals(5, main.getInt("name", 5));
        assertEquals(5, main.getLong("name", 5));
        assertEquals(1.5, main.getDouble("name", 1.5), 0);
        assertEquals(5, main.getInt("absent", 5));
        assertFalse(main.getBoolean("name", false));
        // All five attributes of the first db are keys.
        assertEquals(5, main.keys().length);

        Preferences spare = root.node("/prefs/db[2]");
        assertEquals("/prefs/db[2]", spare.absolutePath());
        // The name omits the index, while the absolute path keeps it.
        assertEquals("db", spare.name());
        assertEquals(7, spare.getInt("port", 7));
        assertEquals("/prefs", spare.parent().absolutePath());
        assertEquals("/", prefs.parent().absolutePath());
        // A missing index gives null rather than an exception.
        assertNull(root.node("prefs/db[3]"));
        assertTrue(root.nodeExists("prefs/db[2]"));
        assertFalse(root.nodeExists("prefs/nope"));
        assertEquals("XML Preference Node: /prefs/db[2]", spare.toString());

        /* An empty name is accepted while still at the root, and refused below it. */
        assertEquals("/prefs/db", root.node("//prefs/db").absolutePath());
        assertFalse(root.nodeExists("//nope"));
        try {
            // An empty segment in the middle of a path is refused, and an empty name is refused on
            // a node below the root.
            root.node("//prefs//db");
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
        try {
            main.node("");
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void syncRereadsTheFile() throws Exception {
        File f = file("<prefs><db name='old'/></prefs>");
        // The two roots read the same file, one allowing sync on any node and one only on the
        // root.
        Preferences any = XMLPreferences.xmlRoot(f, XMLPreferences.ALLOW_SYNC_ON_ANY_NODE).node("/prefs/db");
        Preferences rootOnly = XMLPreferences.xmlRoot(f, XMLPreferences.ALLOW_SYNC_ON_ROOT_NODE_ONLY);
        Preferences child = rootOnly.node("prefs");
        FileUtil.writeData(f, (DTD + "<prefs><db name='new'/></prefs>").getBytes("UTF-8"));
        // Sync on a child node rereads the file and picks up the new name.
        any.sync();
        assertEquals("new", any.get("name", null));
        rootOnly.sync();
        assertEquals("new", rootOnly.node("prefs/db").get("name", null));
        try {
            // In root-only mode, sync on a child node is refused with IllegalStateException.
            child.sync();
            fail();
        } catch (IllegalStateException expected) {
            // expected
        }
        // Once the node is gone from the file, sync on it throws IllegalStateException.
        FileUtil.writeData(f, (DTD + "<prefs/>").getBytes("UTF-8"));
        try {
            any.sync();
            fail();
        } catch (IllegalStateException expected) {
            // node gone
        }
    }

    @Test
    public void invalidFilesAreRefused() throws Exception {
        // The three bodies lack the required name attribute, are not closed, and have the wrong
        // root element.
        for (String body : new String[] {"<prefs><db/></prefs>", "<prefs>", "<other/>"}) {
            try {
                XMLPreferences.xmlRoot(file(body), XMLPreferences.ALLOW_SYNC_ON_ANY_NODE);
                fail(body);
            } catch (BackingStoreException expected) {
                // expected
            }
        }
        try {
            // A missing file is reported as BackingStoreException whose message starts with "File
            // does not exist".
            XMLPreferences.xmlRoot(new File(tmp.getRoot(), "absent.xml"), XMLPreferences.ALLOW_SYNC_ON_ANY_NODE);
            fail();
        } catch (BackingStoreException expected) {
            assertTrue(expected.getMessage().startsWith("File does not exist"));
        }
    }
}

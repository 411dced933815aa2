/*
 * Tests the file helpers: copying a directory tree through a selector, packing it into a zip and
 * expanding it with or without its folders, and deleting and clearing trees. It also covers
 * refusing zip members that climb out of the target, uudecoding, temporary files, and name and
 * path utilities. tree builds a small fixed tree in the per-test folder, and NO_SKIP is the
 * selector that leaves out anything named skip. relativeFiles lists what a FileCollection yields
 * as sorted relative paths with forward slashes, so the expected lists compare the same on any
 * platform.
 */
package com.dorlera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Judges the name alone; in the copy test this keeps the skip directory, and hidden.txt inside
     * it, out of the result.
     */
    private static final FileCollectionSelector NO_SKIP = new FileCollectionSelector() {
        public boolean accept(File file) {
            return !file.getName().equals("skip");
        }
    };

    private File tree() throws IOException {
        // newFolder fails if src already exists, so tree can run only once per test.
        File src = tmp.newFolder("src");
        // The directories a/b and skip are created first so each writeData call finds its parent
        // folder in place.
        new File(src, "a/b").mkdirs();
        new File(src, "skip").mkdirs();
        FileUtil.writeData(new File(src, "top.txt"), "top".getBytes());
        FileUtil.writeData(new File(src, "a/b/deep.txt"), "deep".getBytes());
        FileUtil.writeData(new File(src, "skip/hidden.txt"), "hidden".getBytes());
        return src;
    }

    private static List<String> relativeFiles(File root) {
        List<String> names = new ArrayList<String>();
        for (File f : new FileCollection(root, FileUtilTest.NO_SKIP)) {
            // Cuts the root path and the separator after it from each path, then uses forward
            // slashes so the expectations also hold on Windows.
            names.add(f.getPath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/'));
        }
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void treesAndArchivesRoundTrip() throws Exception {
        File src = tree();
        File copy = new File(tmp.getRoot(), "copy");
        FileUtil.copy(src, copy, NO_SKIP);
        // Directories appear in the listing along with files, and neither the skip folder nor its
        // file was copied.
        assertEquals(Arrays.asList("a", "a/b", "a/b/deep.txt", "top.txt"), relativeFiles(copy));
        assertFalse(new File(copy, "skip").exists());
        assertEquals("deep", FileUtil.readTextFromFile(new File(copy, "a/b/deep.txt")));

        File zip = new File(tmp.getRoot(), "tree.zip");
        // The archive is made from the selected collection of src, so the skip folder never enters
        // it.
        FileUtil.makeZipArchive(zip, new FileCollection(src, NO_SKIP));
        File out = new File(tmp.getRoot(), "out");
        // Expanding into a folder that does not yet exist rebuilds the same relative layout.
        FileUtil.expandZipArchive(zip, out);
        assertEquals(Arrays.asList("a", "a/b", "a/b/deep.txt", "top.txt"), relativeFiles(out));
        assertEquals("top", FileUtil.readTextFromFile(new File(out, "top.txt"), "UTF-8"));

        File flat = new File(tmp.getRoot(), "flat");
        // With false, entries lose their folders and land directly in flat, so deep.txt sits at
        // the top level.
        FileUtil.expandZipArchive(zip, flat, false);
        assertTrue(new File(flat, "deep.txt").isFile());

        // clearDirectory empties out but keeps the folder, whereas delete removes src itself.
        assertTrue(FileUtil.clearDirectory(out));
        assertEquals(0, out.list().length);
        assertTrue(FileUtil.delete(src));
        assertFalse(src.exists());
    }

    @Test
    public void memberOutsideTheBaseIsRefused() throws Exception {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level above whatever folder the archive is expanded into.
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write("x".getBytes());
            zos.closeEntry();
        }
        File base = new File(tmp.getRoot(), "base");
        try {
            FileUtil.expandZipArchive(zip, base);
            fail();
        } catch (ZipException expected) {
            // The expansion fails with a message that the member lies outside the base, and
            // nothing is written next to base.
            assertTrue(expected.getMessage().contains("lies outside"));
        }
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void uuencodedDataDecodes() throws Exception {
        /* Python: binascii.b2a_uu for each 45 bytes of bytes(range(100)), then b2a_uu(b''). */
        String encoded = "junk before\nbegin 644 data.bin\n"
            + "M  $\" P0%!@<(\"0H+# T.#Q 1$A,4%187&!D:&QP='A\\@(2(C)\"4F)R@I*BLL\n"
            + "M+2XO,#$R,S0U-C<X.3H[/#T^/T!!0D-$149'2$E*2TQ-3D]045)35%565UA9\n"
            + "*6EM<75Y?8&%B8P  \n"
            + " \nend\n";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The junk line before the begin header is skipped, and the decoded bytes must equal 0
        // through 99.
        FileUtil.uudecodeToStream(new BufferedReader(new StringReader(encoded)), new BufferedOutputStream(baos));
        byte[] expected = new byte[100];
        for (int i = 0; i < expected.length; ++i) {
            expected[i] = (byte) i;
        }
        assertArrayEquals(expected, baos.toByteArray());
        /* The other common end line, a grave accent, also stands for a count of zero. */
        baos.reset();
        FileUtil.uudecodeToStream(new BufferedReader(new StringReader(encoded.replace("\n \nend", "\n`\nend"))), new BufferedOutputStream(baos));
        assertArrayEquals(expected, baos.toByteArray());

        try {
            // Input without a begin line ends in an IOException reporting a premature end of file.
            FileUtil.uudecodeToStream(new BufferedReader(new StringReader("no header\n")), new BufferedOutputStream(baos));
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage().contains("Premature EOF"));
        }
        try {
            // The length of the data line does not match the byte count its first character
            // announces, so the decoder refuses it.
            FileUtil.uudecodeToStream(new BufferedReader(new StringReader("begin 644 x\n#abc\n \n")), new BufferedOutputStream(baos));
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage().contains("inconsistent with line length"));
        }
    }

    @Test
    public void temporaryFilesAndNames() throws Exception {
        File dir = tmp.getRoot();
        // The extension is passed without a dot, and the created name ends in .dat.
        File t = FileUtil.createTemporaryFile(dir, "dat");
        assertTrue(t.getName().endsWith(".dat"));
        // The search finds exactly the file just made, with the suffix given here including its
        // dot, while other matches nothing.
        assertEquals(Arrays.asList(t), Arrays.asList(FileUtil.findTemporaryFiles(dir, ".dat")));
        assertEquals(0, FileUtil.findTemporaryFiles(dir, "other").length);
        File plain = FileUtil.createTemporaryFile(dir, null);
        // With a null extension only the plain temporary file matches, so the .dat file is not
        // counted.
        assertEquals(Arrays.asList(plain), Arrays.asList(FileUtil.findTemporaryFiles(dir, null)));

        assertEquals("dat", FileUtil.getExtension(t));
        assertNull(FileUtil.getExtension(new File("noext")));
        // A name whose only dot comes first counts as having no extension.
        assertNull(FileUtil.getExtension(new File(".hidden")));
        assertEquals(new File("d", "a.txt"), FileUtil.substituteExtension(new File("d", "a.log"), "txt"));
        // A null extension strips the old one, and a file without an extension gains one.
        assertEquals(new File("a"), FileUtil.substituteExtension(new File("a.log"), null));
        assertEquals(new File("a.zip"), FileUtil.substituteExtension(new File("a.b"), "zip"));
        assertEquals(new File("b.zip"), FileUtil.substituteExtension(new File("b"), "zip"));
        assertTrue(FileUtil.isSafeName("report-1.txt"));
        assertFalse(FileUtil.isSafeName("a/b"));
        // A relative file is resolved against the base, while an absolute one is kept as it is.
        assertEquals(new File("/base/rel"), FileUtil.toAbsolute(new File("rel"), new File("/base")));
        assertEquals(new File("/abs"), FileUtil.toAbsolute(new File("/abs"), new File("/base")));
        // The trailing slash of a directory entry is dropped, and slashes become the platform
        // separator.
        assertEquals("a" + File.separator + "b", FileUtil.zipEntryNameToPath("a/b/"));
        // The path list is searched in order, a directory that does not exist is passed over, and
        // the file found is returned.
        assertEquals(t, FileUtil.findFileInPath(dir.getPath() + File.pathSeparator + "/nonexistent", t.getName()));
        // A name found in no directory gives null.
        assertNull(FileUtil.findFileInPath(dir.getPath(), "absent"));
    }
}

package com.dorlera.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/** Utilities for processing files.
 *
 */
@SuppressWarnings({"UtilityClass"})
public final class FileUtil {
    /**
     * Diagnostic logger
     */
    private static final Logger LOG = Logger.getLogger(FileUtil.class);

    // Filter that accepts every path, for callers that need a FileFilter but no selection.
    public static final FileFilter ACCEPT_ALL = new FileFilter() {
        public boolean accept(File pathname) {
            return true;
        }
    };

    /**
     * The maximum size of blocks to read during the copying of files.
     */
    public static final int COPY_BLOCK_SIZE = 4096;

    /**
     * Indication of a file extension specifying a ZIP archive.
     */
    public static final String EXT_ZIP = "zip";

    /**
     * The block size to use while expanding a ZIP archive.
     */
    public static final int ZIP_BLOCK_SIZE = 8192;

    /**
     * The delimiter used in entry names in ZIP archives.
     */
    public static final String ZIP_ENTRY_SEPARATOR = "/";

    /** The prefix to use when generating temporary file names. */
    private static final String TEMP_FILE_PREFIX;
    static {
        // An empty host id falls back to the bare "tmp" prefix, which meets the three-character
        // minimum of File.createTempFile. With id "a7" the prefix is "tmp-a7-". findTemporaryFiles
        // matches on this same prefix.
        String s = System.getProperty("vue.vts.host.id", "");
        TEMP_FILE_PREFIX = 0 == s.length() ? "tmp" : "tmp-" + s + "-";
    }

    /**
     * The symbol delimiter character.
     */
    private static final char SYMBOL_DELIMITER = '%';

    /** Table of substitution symbols. */
    private static Properties symbolTable = new Properties();

    /** Time of last symbol table read. */
    private static long symbolsLastRead = Long.MIN_VALUE;

    /** Prevents instantiation. */
    private FileUtil() {
        // Also stops construction through reflection.
        throw new AssertionError("Not to be instantiated.");
    }

    /** Removes all files and directories recursively contained in a directory.
     *
     * @param target the directory to be cleared
     * @throws java.io.FileNotFoundException if a directory was specified but cannnot be found
     * @throws SecurityException if denied access to the file system
     * @return <code>true</code> if the directory is cleared; <code>false</code> if the specified file does not
     * exist or the directory cannot be read or deleted
     */
    public static boolean clearDirectory(File target) throws FileNotFoundException, SecurityException {
        // Nonexistent target: returns false without throwing. Existing non-directory: throws. The
        // directory itself is kept; only its contents go.
        boolean result = false;
        if (target.isDirectory()) {
            String[] members = target.list();
            if (members != null) {
                for (String member : members) {
                    // Stops at the first member that cannot be removed, so members after it are
                    // left in place.
                    if (!delete(new File(target, member)))
                        return result;
                }
            }
            result = true;
        }
        else if (target.exists())
            throw new FileNotFoundException("Not a directory: \"" + target.getPath() + "\".");

        return result;
    }

    /** Closes a Closeable without regard to any exceptions.
     *
     * @param c the Closeable to be closed (may be <code>null</code>)
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) { LOG.debug(ex); }
        }
    }

    /** Copies a single file to another.
     *
     * @param src the file to be copied
     * @param dst the location to receive the clone
     * @throws IOException if an I/O error occurs
     */
    public static void copy(File src, File dst) throws IOException {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(src);
            fo = new FileOutputStream(dst);
            byte[] buff = new byte[COPY_BLOCK_SIZE];
            while (true) {
                // read returns -1 at end of file, which ends the loop.
                int nread = fi.read(buff, 0, buff.length);
                if (nread <= 0)
                    break;
                fo.write(buff, 0, nread);
            }
        }
        finally {
            if (fi != null)
                fi.close();
            if (fo != null)
                fo.close();
        }
    }

    /** Copies a directory tree filtering the members to be included.
     *
     * @param src the source directory
     * @param dst the destination directory
     * @param selector the directory filter
     *
     * @throws IOException if an I/O error occurs
     */
    public static void copy(File src, File dst, FileCollectionSelector selector) throws IOException {
        if (src.isDirectory()) {
            // Length of the source root path, stripped from each member path to get its path
            // relative to dst.
            int prefix = src.getPath().length();
            for (File f : new FileCollection(src, selector)) {
                File target = new File(dst, f.getPath().substring(prefix));
                if (f.isFile()) {
                    File dir = target.getParentFile();
                    // Parents are created on demand, so members may arrive before their
                    // directories.
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new IOException(String.format("Failed to create \"%s\".", dir));
                    copy(f, target);
                }
                else if (!target.isDirectory() && !target.mkdirs())
                    throw new IOException(String.format("Failed to create \"%s\".", target));
            }
        }
        else
            copy(src, dst);
    }

    /** Creates a temporary file for application use. The file will be created in the specified directory.
     * <p>
     * A temporary file's name has the form of <i>prefix</i> + <i>suffix</i>.
     * </p><p>
     * The temporary file will be removed when the Java VM exits.
     * </p>
     * @param dir Directory to contain the file; may be <code>null</code>,
     * indicating the default location for temporary files
     * @param extension file extension (a leading period is added if absent; may be <code>null</code>)
     * @return the (initially empty or nonexistent) file, or <code>null</code> if creation or
     * registration for deletion on exit were not permitted
     */
    public static File createTemporaryFile(
            File dir
    ,   String extension
    ) {
        return createTemporaryFile(dir, extension, true);
    }

    /** Creates a temporary file for application use. The file will be created in the specified directory.
     * <p>
     * A temporary file's name has the form of <i>prefix</i> + <i>suffix</i>.
     * </p><p>
     * The temporary file will be removed when the Java VM exits.
     * </p>
     * @param dir Directory to contain the file; may be <code>null</code>,
     * indicating the default location for temporary files
     * @param extension file extension (a leading period is added if absent; may be <code>null</code>)
     * @param delete <code>true</code> causes the temporary file to be registered for deletion on exit;
     * <code>false</code> requests that the temporary file not be deleted at program exit
     * @return the (initially empty or nonexistent) file, or <code>null</code> if creation or
     * registration for deletion on exit were not permitted
     */
    public static File createTemporaryFile(
                                        File dir
    ,                                   String extension
    ,                                   boolean delete
    ) {
        // "txt" becomes ".txt". null stays null, and File.createTempFile then uses ".tmp".
        final String ext = null == extension || extension.startsWith(".") ? extension : "." + extension;
        File f = null;
        try {
            // Any failure, including a SecurityException, is only logged, and the method returns
            // null.
            f = File.createTempFile(TEMP_FILE_PREFIX, ext, dir);
        } catch (Exception ex) {
            LOG.debug(ex);
        } finally {
            // Registers for deletion only when the file was actually created.
            if (null != f && delete) {
                try {
                    f.deleteOnExit();
                } catch (SecurityException ex) { LOG.debug(ex); }
            }
        }
        return f;
    }

    /** Removes a file or a directory tree.
     *
     * @param target the target of a removal operation
     * @return the value of (<code>!target.exists()</code>)
     */
    public static boolean delete(File target) {
        boolean result = false;
        if (target.isDirectory()) {
            // Depth first: a directory can be deleted only after it is emptied.
            File[] members = target.listFiles();
            if (members != null) {
                for (File member : members) {
                    if (member.isDirectory()
                        ? !delete(member)
                        : !member.delete())
                    return result;
                }
            }
        }
        result = target.delete();
        return result;
    }

    /** Ensures a directory exists or has been successfully created.
     *
     * @param d the directory to check
     * @return <code>d</code> when successful
     */
    public static File ensureDirectoryExists(File d) {
        // Returns d whether or not creation worked, and an existing regular file is returned
        // unchanged. Callers must check isDirectory themselves.
        if (!d.exists() && !d.mkdirs())
            LOG.debug("Failed to make directory \"" + d + "\".");
        return d;
    }

    /** Unzips a ZIP file preserving directory structure of the archive.
     *
     * @param zipFile the file to decode
     * @param base the directory to receive the decoded members
     * @throws ZipException if a ZIP archive format error occurs
     */
    public static void expandZipArchive(
                                        File zipFile
    ,                                   File base
    )
                                throws ZipException {
        expandZipArchive(zipFile, base, true);
    }

    /** Unzips a ZIP file.
     *
     * @param zipFile the file to decode
     * @param base the directory to receive the decoded members
     * @param useDirs a flag to indicate whether directory structure should be preserved (<code>true</code>)
     * or all members should be at the same level as <code>base</code> (<code>false</code>)
     * @throws ZipException if a ZIP archive format error occurs
     */
    public static void expandZipArchive(
                                        File zipFile
    ,                                   File base
    ,                                   boolean useDirs
    )
                                throws ZipException {
        ZipFile zf = null;
        try {
            // The result is checked here because ensureDirectoryExists does not report failure.
            if (!ensureDirectoryExists(base).isDirectory())
                throw new ZipException("Failed to create base directory \"" + base + "\".");
            try {
                zf = new ZipFile(zipFile);
            } catch (IOException ex) {
                throw (ZipException) new ZipException("Failed to open \"" + zipFile + "\".").initCause(ex);
            }
            byte[] buf = new byte[ZIP_BLOCK_SIZE];
            Enumeration<? extends ZipEntry> e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();
                // A trailing "/" is dropped and "/" becomes the platform separator, so "a/b/"
                // gives "a" + separator + "b".
                File member = new File(zipEntryNameToPath(ze.getName()));
                // Without useDirs only the last name component is kept, so same-named members from
                // different folders overwrite each other in base.
                member = new File(base, useDirs ? member.getPath() : member.getName());
                // Checked before any directory or file is created, so an entry whose name climbs
                // out through ".." writes nothing outside base.
                if (!isContainedIn(base, member))
                    throw new ZipException("Member \"" + ze.getName() + "\" lies outside \"" + base + "\".");
                // A file member needs only its parent directory; a directory member is created
                // itself.
                File memberDir = ze.isDirectory() ? member : new File(member.getParent());
                if (!ensureDirectoryExists(memberDir).isDirectory())
                    throw new ZipException("Failed to create \"" + memberDir + "\".");
                if (!ze.isDirectory()) {
                    InputStream is = null;
                    FileOutputStream os = null;
                    try {
                        is = zf.getInputStream(ze);
                        os = new FileOutputStream(member);
                        long bytesRead = 0;
                        // Copies exactly the size recorded in the entry, reading at most one
                        // buffer at a time.
                        while (bytesRead < ze.getSize()) {
                            int cnt = is.read(buf, 0, (int) Math.min(buf.length, ze.getSize() - bytesRead));
                            os.write(buf, 0, cnt);
                            bytesRead += cnt;
                        }
                    } catch (ZipException ex) {
                        throw (ZipException)
                                new ZipException("ZIP archive format error: \"" + zipFile + "\".").initCause(ex);
                    }
                    catch (IOException ex) {
                        throw (ZipException)
                                    new ZipException("I/O operation failed expanding \"" + member + "\" from \"" + zipFile + "\".")
                                .initCause(ex);
                } finally {
                        closeQuietly(is);
                        closeQuietly(os);
                    }
                }
            }
        }
        catch (InternalError er) {
            throw (ZipException) new ZipException("InternalError opening \"" + zipFile + "\".").initCause(er);
        }
        finally {
            if (zf != null) {
                try {
                    zf.close();
                }
                catch (IOException ex) { LOG.debug(ex); }
            }
        }
    }

    /** Determines whether a file lies within a directory or is the directory itself.
     *
     * @param base the directory
     * @param f the file to examine
     * @return <code>true</code> if <code>f</code> resolves to a location within <code>base</code>
     * @throws ZipException if the canonical paths cannot be determined
     */
    private static boolean isContainedIn(File base, File f) throws ZipException {
        try {
            String b = base.getCanonicalPath();
            String p = f.getCanonicalPath();
            // The separator is appended so that "/data2/x" is not taken as inside "/data". An
            // exact match covers base itself.
            return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException ex) {
            throw (ZipException) new ZipException("Failed to resolve \"" + f + "\".").initCause(ex);
        }
    }

    /** Looks for a file representing a target on the CLASSPATH. The first match, if any,
     * shall be returned.
     *
     * @param target the file name
     * @return <code>null</code> if <code>target</code> cannot be found; the resolved file otherwise
     */
    public static File findFileInPath(String target) {
        if (target == null)
            throw new IllegalArgumentException("No target.");
        // ClassLoader resource names have no leading slash, so "/a/b.xml" is looked up as
        // "a/b.xml".
        String name = target.startsWith("/") ? target.substring(1) : target;
        Iterable<URL> urls;
        try {
            urls = CollectionsUtil.asIterable(FileUtil.class.getClassLoader().getResources(name));
        } catch (IOException ex) { LOG.debug(ex); return null; }
        for (URL url : urls) {
            // Only resources on the file system can become a File; matches inside archives are
            // skipped and the search goes on.
            if ("file".equals(url.getProtocol()))
                try {
                    // The URL path is percent-encoded; decoding turns "%20" back into a space.
                    return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    LOG.debug(ex); return null;
                }
        }
        return null;
    }

    /** Looks for a file representing a target among the elements of a path. The first match, if any,
     * shall be returned.
     *
     * @param path the path to search
     * @param target the file name
     * @return <code>null</code> if <code>target</code> cannot be found; the resolved file otherwise
     */
    public static File findFileInPath(String path, String target) {
        if (path == null)
            throw new IllegalArgumentException("No path.");
        if (target == null)
            throw new IllegalArgumentException("No target.");
        // Entries are tried in order, and the first directory containing target wins. Entries that
        // are not directories are skipped.
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir).isDirectory()) {
                File f = new File(dir, target);
                if (f.exists())
                    return f;
            }
        }
        return null;
    }

    /**
     * Returns an array of abstract pathnames denoting the temporary files in the given directory.
     *
     * @param dir the directory to search, or <code>null</code> to search the system default
     * @param extension the file extension (may be <code>null</code>, for files created without one)
     * @return the files in the given directory
     * @throws IllegalArgumentException if there is an invalid combination of arguments
     */
    public static File[] findTemporaryFiles(
                                            File dir
    ,                                       final String extension
    ) {
        // null dir means the JVM's default temporary directory, the same place File.createTempFile
        // uses for a null directory.
        File d = null == dir ? new File(System.getProperty("java.io.tmpdir")) : dir;
        // null maps to "tmp" because createTempFile adds ".tmp" when no suffix is given. A leading
        // period is dropped because the pattern supplies it.
        final String ext = null == extension ? "tmp" : extension.startsWith(".") ? extension.substring(1) : extension;
        return
                d.listFiles(
                     new FileFilter() {
                         // Matches prefix + digits + "." + ext, the shape of names produced by
                         // createTemporaryFile. With prefix "tmp" and ext "log", "tmp123.log"
                         // matches.
                         private final Matcher regex =
                    Pattern.compile(Pattern.quote(TEMP_FILE_PREFIX) + "\\d+\\." + Pattern.quote(ext)).matcher("");
                         public boolean accept(File f) {
                             return regex.reset(f.getName()).matches();
                         }
                     }
                 );
    }

    /** Obtains the file extension from the designated file.
     *
     * @param target the file to be examined
     * @return the extension excluding the leading period (if any);
     * or <code>null</code> if no extension exists
     *
     */
    public static String getExtension(File target) {
        String ext = null;
        if (target != null) {
            String fn = target.getName();
            int i = fn.lastIndexOf('.');
            // A leading dot is not an extension, and neither is a trailing one: ".profile" and
            // "a." give null. "a.tar.gz" gives "gz".
            ext = 0 < i && i < fn.length() - 1 ? fn.substring(i + 1) : null;
        }
        return ext;
    }

    /** Determines if a name is valid in the local file system.
     *
     * @param s the name to be tested
     * @return <code>true</code> if s is acceptable by the operating system; <code>false</code> if s is not a valid name
     */
    public static boolean isSafeName(String s) {
        // Fails on null input; every character of s is checked against the same fixed set.
        String bad = unsafeCharacters();
        for (int p = 0; p < s.length(); ++p) {
            if (bad.indexOf(s.charAt(p)) >= 0)
                return false;
        }
        return true;
    }

    /** Creates a ZIP archive containing the designated files.
     *
     * @param zipFile the object representing the ZIP file
     * @param files the paths of the objects to include in the archive
     * @throws ZipException if a ZIP archive format error occurs
      */
    public static void makeZipArchive(
                                      File zipFile
    ,                                 FileCollection files
    )
                                throws ZipException {
        // makeZipArchive(String, ...) closes fos through the ZipOutputStream, on success and on
        // ZipException.
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(zipFile);
        }
        catch (IOException ex) {
            throw (ZipException)
                              new ZipException("I/O operation failed opening \"" + zipFile + "\".")
                          .initCause(ex);
    }
        makeZipArchive(zipFile.getPath(), fos, files);
    }

    /** Creates a ZIP archive containing the designated files.
     *
     * @param identifier a name or description to use when referencing the archive
     * @param out the stream to write to
     * @param files the paths of the objects to include in the archive
     * @throws ZipException if a ZIP archive format error occurs
      */
    public static void makeZipArchive(
                                      String identifier
    ,                                 OutputStream out
    ,                                 FileCollection files
    )
                                throws ZipException {
        ZipOutputStream zos = new ZipOutputStream(out);
        File src = null;
        try {
            // Members under the root are named relative to it: root "/data" and file
            // "/data/a/b.txt" give "a/b.txt". Files outside keep their full path.
            String rootPrefix = files.getRoot().getPath() + File.separator;
            for (File file : files) {
                src = file;
                FileInputStream is;
            // Directories get no entries of their own, so empty directories are not archived.
            if (src.isDirectory())
                    continue;
                try {
                    is = new FileInputStream(src);
                }
                catch (FileNotFoundException ex) {
                    throw (ZipException)
                                      new ZipException("File not found: \"" + src + "\".")
                                  .initCause(ex);
        }
                String memberName =
                    src.getPath().startsWith(rootPrefix) ? src.getPath().substring(rootPrefix.length()) : src.getPath();
                ZipEntry ze = new ZipEntry(memberName);
                // Keeps the source file's modification time in the archive.
                ze.setTime(src.lastModified());
                try {
                    zos.putNextEntry(ze);
                    byte[] buf = new byte[ZIP_BLOCK_SIZE];
                    int cnt = is.read(buf);
                    while (cnt > 0) {
                        zos.write(buf, 0, cnt);
                        cnt = is.read(buf);
                    }
                    zos.closeEntry();
                } catch (ZipException ex) {
                    throw (ZipException)
                                        new ZipException("ZIP archive format error writing \"" + src + "\" to \"" + identifier + "\".")
                                    .initCause(ex);
            }
                catch (IOException ex) {
                    throw (ZipException)
                                         new ZipException("I/O error writing \"" + src + "\" to \"" + identifier + "\".")
                                     .initCause(ex);
        } finally {
                    // Each input is closed after its entry, even when writing fails.
                    closeQuietly(is);
                }
            }
    }
        catch (ZipException ex) {
            // On failure the archive stream and the caller's stream are both closed before
            // rethrowing.
            closeQuietly(zos);
            closeQuietly(out); // left open when zos fails to finish
            throw ex;
        }
        catch (SecurityException ex) {
            closeQuietly(zos);
            throw (ZipException) new ZipException(
                    "Permission denied to write" + (src == null ? "" : " \"" + src + "\"")
                    + " to \"" + identifier + "\".").initCause(ex);
        }
        try {
            // Writes the ZIP central directory; closing the ZipOutputStream also closes out.
            zos.close();
        }
        catch (ZipException ex) {
            throw (ZipException)
                                 new ZipException("ZIP archive format error closing \"" + identifier + "\".")
                             .initCause(ex);
    }
        catch (IOException ex) {
            throw (ZipException)
                                new ZipException("I/O error closing \"" + identifier + "\".")
                            .initCause(ex);
    }
    }

    /**
     * Reads the given file and returns its contents as a string.
     *
     * @return A String containing the contents of the given file's contents.
     * @param file The File to be read.
     * @throws IOException On any I/O errors.
     */
    public static String readTextFromFile(File file) throws IOException {
        return readTextFromFile(file, null);
    }

    /**
     * Reads a file obtained via {@link ClassLoader#getSystemClassLoader()}.getResource(fileURL) and returns its
     * contents as a String. The string is constructed using the platform's default character set.
     *
     * @param fileURL the name of the file whose contents are to be returned
     *
     * @return A String containing the contents of the given file's contents.
     * @throws IOException on I/O errors
     */
    public static String readTextFromFile(String fileURL) throws IOException {
        // null encoding means the platform default charset.
        return readTextFromFile(fileURL, null);
    }

    public static String readTextFromFile(String fileURL, String encoding) throws IOException {
        // Looked up through the system class loader, not this class's loader.
        URL url = ClassLoader.getSystemClassLoader().getResource(fileURL);
        if (url == null) {
            throw new FileNotFoundException(fileURL);
        }
        // The URL path is percent-decoded before being used as a file name.
        File file = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
        return readTextFromFile(file, encoding);
    }

    /**
     * Reads the given file and returns its contents as a string.
     *
     * @return A String containing the contents of the given file's contents.
     * @param file The File to be read.
     * @param encoding The character encoding used to interpret the file data.
     * @throws IOException On any I/O errors.
     */
    public static String readTextFromFile(File file, String encoding) throws IOException {
        // Grab the contents of the file as a string of chars.
        final long fileSize = file.length();
        // File length is in bytes; for multibyte encodings the text is shorter. The cast is
        // clamped to avoid overflow on files over 2 GB.
        StringBuilder sb = new StringBuilder((int) Math.min(fileSize, Integer.MAX_VALUE));
        InputStream in = new FileInputStream(file);
        Reader reader;
        try {
            reader = new BufferedReader(encoding == null
                                        ? new InputStreamReader(in)
                                        : new InputStreamReader(in, encoding)
                                       );
        } catch (UnsupportedEncodingException ex) {
            // The reader was not built, so nothing else owns the stream; it is closed here before
            // rethrowing.
            closeQuietly(in);
            throw ex;
        }
        try {
            for (int c = reader.read(); c > -1; c = reader.read()) {
                sb.append((char) c);
            }
        } finally { closeQuietly(reader); }

        return sb.toString();
    }

    /** Resolves substitution symbol(s) within a file name.
     *
     * @param path the path to examine
     * @return the file name with substitutions made
     * @throws IOException if an I/O error occurs
     * @throws ParseException if a referenced symbol does not exist or the attribute file cannot be parsed
     */
    public static String resolveSymbolicPath(String path)
                                throws IOException,
                                       ParseException {
        Object oldTable = symbolTable;
        // The read time is advanced only when a different table object comes back, and it is
        // passed back on the next call.
        symbolTable = Environment.getCfgParameters(".SymbolicPath", symbolTable, symbolsLastRead);
        if (oldTable != symbolTable)
            symbolsLastRead = System.currentTimeMillis();
        return resolveSymbolicPath(symbolTable, path);
    }

    /**
     * Resolves the physical path name of the specified virtual path. Each symbol enclosed in a pair of
     * delimiters is replaced by its value; a doubled delimiter yields a literal delimiter.
     *
     * @param symbolTable Properties object with all the symbols and values
     * @param path The virtual path to be resolved
     * @return the path name with substitutions made
     * @throws ParseException if a referenced symbol does not exist or a closing delimiter is missing
     */
    public static String resolveSymbolicPath(Properties symbolTable, String path) throws ParseException {
        StringBuilder physicalPath = new StringBuilder();
        String src = path;
        // One-based position used in ParseException messages.
        int offset = 1;
        // With delimiter '%', "%HOME%/x%%y" and HOME=/u gives "/u/x%y".
        while (src.length() > 0) {
            int p = src.indexOf(SYMBOL_DELIMITER);
            if (p > -1) {
                physicalPath.append(src.substring(0, p));
                src = src.substring(p + 1);
                offset += p;
                // A doubled delimiter is a literal '%' and does not open a symbol.
                if (src.length() > 0 && src.charAt(0) == SYMBOL_DELIMITER) {
                    physicalPath.append(SYMBOL_DELIMITER);
                    src = src.substring(1);
                    offset++;
                }
                else {
                    int q = src.indexOf(SYMBOL_DELIMITER);
                    if (q > -1) {
                        String name = src.substring(0, q);
                        src = src.substring(q + 1);
                        offset += q;
                        String value = symbolTable.getProperty(name);
                        // Undefined symbols fail rather than being left in the path.
                        if (value == null)
                            throw new ParseException("Undefined substitution symbol: \"" + name + "\".", offset);
                        physicalPath.append(value);
                    }
                    else {
                        offset += path.length();
                        throw new ParseException("Missing substitution symbol delimiter.", offset);
                    }
                }
            } else {
                physicalPath.append(src);
                break;
            }
        }
        return physicalPath.toString();
    }

    /** Returns a file with the same parent and the same name except for the file extension which will correspond to
     * the one specified by the caller.
     *
     * @param f the prototypical file
     * @param ext the new file extension (<code>null</code> for no extension)
     * @return File representing a file with the new extension
     */
    public static File substituteExtension(File f, String ext) {
        String s = f.getName();
        int p = s.lastIndexOf('.');
        // null or empty ext removes the extension: "a.txt" becomes "a". Otherwise "a.txt" and "a"
        // both become "a.csv" for ext "csv".
        if (null == ext || ext.length() == 0) {
            if (p >= 0)
                s = s.substring(0, p);
        }
        else if (p >= 0)
            s = s.substring(0, p + 1) + ext;
        else
            s += '.' + ext;
        // A bare name stays a bare name; otherwise the original parent is kept.
        return f.getParent() == null ? new File(s) : new File(f.getParent(), s);
    }

    /** Converts a relative path to an absolute path in terms of a base path.
     *
     * @param path the path to be converted
     * @param base the path to reference
     * @return a File representing <code>path</code> if it is absolute; a File representing the path resulting
     * from the concatenation of <code>base</code> and <code>path</code> otherwise.
     */
    public static File toAbsolute(File path, File base) {
        if (path == null) {
            throw new IllegalArgumentException("Null: path");
        }
        if (base == null) {
            throw new IllegalArgumentException("Null: base");
        }
        // base is made absolute first, so the result is absolute even when base is relative.
        return path.isAbsolute() ? path : new File(base.getAbsolutePath(), path.getPath());
    }

    /** Copies data from one input stream to an output stream.
     *
     * @param src the source stream
     * @param sink the destination stream
     * @throws IOException if an I/O error occurs
     */
    public static void transferStream(InputStream src, OutputStream sink) throws IOException {
        // Neither wrapper is closed, so src and sink stay open and remain owned by the caller.
        BufferedInputStream bsrc = new BufferedInputStream(src);
        BufferedOutputStream bsink = new BufferedOutputStream(sink);
        final byte[] buf = new byte[COPY_BLOCK_SIZE];
        int cnt = bsrc.read(buf);
        while (cnt > 0) {
            bsink.write(buf, 0, cnt);
            cnt = bsrc.read(buf);
        }
        // Pushes the last buffered bytes into sink, since the buffered wrapper is never closed.
        bsink.flush();
    }

    /** Indicates the character set which is invalid for use in a file name.
     *
     * @return The unsafe characters
     */
    public static String unsafeCharacters() {
        // Backslash, slash, colon, asterisk, question mark, angle brackets and pipe. The same set
        // is used on every platform.
        return "\\/:*?<>|";
    }

    /** UUDecodes the data in an input stream and writes the decoded data to an output stream.
     *
     * @param inr the input stream, which may be read beyond the <i>uuencoded</i> signature line
     * @param outs the output stream to write to
     * @throws IOException if any I/O errors occur
     */
    public static void uudecodeToStream(BufferedReader inr, BufferedOutputStream outs) throws IOException {
        int lnNum = 0;
        String ln;
        try {
            while (true) {
                ln = inr.readLine();
                if (null == ln)
                    break;
                ++lnNum;
                // Skips everything up to and including the "begin " header line.
                if (ln.startsWith("begin "))
                    break;
            }
        }
        catch (IOException ex) {
            throw (IOException) new IOException(lnNum + ": Error reading source.").initCause(ex);
        }
        if (null == ln)
            throw new IOException(lnNum + ": Premature EOF on input.");

        // Every 4 encoded characters carry 3 octets, each character holding 6 bits offset by 32.
        final int DEC_BLK_SIZE = 3;
        final int ENC_BLK_SIZE = 4;
        final int OFFSET = 32;

        byte octets[] = new byte[DEC_BLK_SIZE];

        while (true) {
            try {
                ln = inr.readLine();
            }
            catch (IOException ex) {
                throw (IOException) new IOException(lnNum + ": Error reading source.").initCause(ex);
            }
            if (null == ln)
                throw new IOException(lnNum + ": Premature EOF on input.");

            // A line of one space or one backquote is the zero-count line that ends the data.
            // Backquote (96) less 32 is 64, which masks to 0.
            if (" ".equals(ln) || "`".equals(ln)) {
                try {
                    outs.flush();
                }
                catch (IOException ex) {
                    throw (IOException) new IOException("Failed to flush decoded output.").initCause(ex);
                }
                break;
            }

            // The first character holds the octet count plus 32: '#' (35) means 3 octets, and 5
            // octets need 4 * ((5 + 2) / 3) = 8 data characters.
            int encCnt = ln.charAt(0) - OFFSET;
            if (ENC_BLK_SIZE * ((encCnt + DEC_BLK_SIZE - 1) / DEC_BLK_SIZE) != ln.length() - 1)
                throw new IOException(lnNum + ": Encoded octet count (" + encCnt + ") inconsistent with line length (" + (ln.length() - 1) + ").");
            for (int encx = 1, decCnt = 0; decCnt < encCnt; encx += ENC_BLK_SIZE, decCnt += DEC_BLK_SIZE) {
                int octetCnt = Math.min(encCnt - decCnt, DEC_BLK_SIZE);
                switch (octetCnt) {
                    case 3:
                        // Falls through into case 2 on purpose: three octets need the second one
                        // as well.
                        octets[2] = (byte) ((ln.charAt(encx + 3) - OFFSET) & 63 | ((ln.charAt(encx + 2) - OFFSET) & 3) << 6);
                    case 2:
                        octets[1] = (byte) ((ln.charAt(encx + 2) - OFFSET) >> 2 & 15 | ((ln.charAt(encx + 1) - OFFSET) & 15) << 4);
                        break;
                    case 1:
                        break;
                    default:
                        throw new IOException(lnNum + ": Impossible octet count (" + octetCnt + ").");
                }
                // Octet 0 takes the 6 bits of the first character and the top 2 bits of the
                // second.
                octets[0] = (byte) ((ln.charAt(encx + 1) - OFFSET) >> 4 & 3 | ((ln.charAt(encx) - OFFSET) & 63) << 2);
                try {
                    // Only octetCnt bytes are written, so the padding in a short last group is
                    // ignored.
                    outs.write(octets, 0, octetCnt);
                }
                catch (IOException ex) {
                    throw (IOException) new IOException(lnNum + ": Error writing decoded octets.").initCause(ex);
                }
            }
            ++lnNum;
        }
    }

    /** Writes data to a file.
     *
     * @param file the file receiving the data
     * @param data the data to transfer
     * @throws IOException if an I/O error occurs
     */
    public static void writeData(File file, byte[] data) throws IOException {
        if (file == null)
            throw new IllegalArgumentException("Null: file");
        if (data == null)
            throw new IllegalArgumentException("Null: data");
        FileOutputStream writer = new FileOutputStream(file);
        try { writer.write(data); } finally { writer.close(); }
    }

    /** Transforms the name of a ZIP member to the name of the corresponding member after it is extracted.
     *
     * @param name the (possibly alternative) name of the member
     * @return The corresponding alternative file name for the extracted member
     */
    public static String zipEntryNameToPath(String name) {
        // Directory entries end in "/"; that slash is stripped before separators are converted.
        String s = name.endsWith(ZIP_ENTRY_SEPARATOR) ? name.substring(0, name.length() - 1) : name;
        return StringUtil.replaceString(s, ZIP_ENTRY_SEPARATOR, System.getProperty("file.separator"));
    }
}

package com.dorlera.xfile;

import com.dorlera.util.Date;
import com.dorlera.util.FileUtil;
import com.dorlera.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encapsulates sections and records of a line-oriented exchange file.
 * 
 */
public class ExchangeFile {
   // return value when looking for nonexistent empty section
   static public final List<ExchangeFileSection> EMPTY_SECTIONS =
      Collections.unmodifiableList(new ArrayList<ExchangeFileSection>(0));

   /* default maximum length of line (not including line terminator) */
   static public final int MAX_LINE_LTH = 76;


   /* size of internal lists */
   static protected final int CAPACITY = 10;

   /*
    * Array of allowed sections, or null if both the type and the allowed
    * sections have not yet been initialized.
    */
   protected SectionDescriptor[] allowedSections;

   /* container for sections */
   private final List<ExchangeFileSection> sections =
      new ArrayList<ExchangeFileSection>(CAPACITY);

   /* input stream used for reading */
   private BufferedReader in;

   /** Number of characters in current line written so far */
   private int lineLth;

   /** current line number for reading */
   private int lineNum;

   /** maximum number of characters per line */
   private int maxLineLth = MAX_LINE_LTH;

   /** Name associated with exchange file */
   private String name;

   /** output stream used for writing */
   private BufferedWriter out;

   /** line pushed back using unreadLine() */
   private String pushbackLine;

   /** signature */
   private ExchangeFileSignature signature;

   /** type of exchange file */
   private String type;


   /**
    * Constructs an ExchangeFile object.  Sections and records may be added to
    * this exchange file, but its type and descriptor must be established
    * before the exchange file can be read.
    */
   public ExchangeFile(String name) {
      super();
      this.name =  name;
   }


   /**
    * Constructs an ExchangeFile object suitable for reading and writing.
    * 
    * @param type  type of exchange file
    * @param allowedSections  descriptors of sections contained in this exchange file
    */
   public ExchangeFile(String name, String type, SectionDescriptor[] allowedSections) {
      super();
      this.name = name;
      this.type = type;
      this.allowedSections = allowedSections;
   }


   /**
    * Returns the maximum number of characters allowed in a line when the
    * exchange file is written.
    * 
    * @return  maximum line length
    */
   public int getMaxLineLth() {
      return maxLineLth;
   }


   /**
    * Returns the name of this exchange file, if available.
    * 
    * @return  exchange file name
    */
   public String getName() {
      return name;
   }


   /**
    * Returns the exchange file section with the specified name. No
    * section is created automatically. Wildcard pattern matching is not used.
    * 
    * @param name  section name
    * @return      section found, or <code>null</code> if no section exists.
    * @exception ExchangeFileException
    *               exchange file contains more than one section with the same
    *               name
    * @see #getSections(String, boolean)
    */
   synchronized public ExchangeFileSection getSection(String name)
      throws ExchangeFileException
   {
      ExchangeFileSection target = null;

      // The comparison is exact, not wildcard, so a second hit means two sections share one name;
      // the loop scans the whole list so that duplicate is reported instead of silently returning
      // the first.
      for (ExchangeFileSection s : sections) {
         if (isMatch(s.getName(), name, false)) {
            if (target == null) { // patterns can be ambiguous
               target = s;
               //- don't break: look for ambiguity
            } else {
               throw logException("Ambiguous section name: \"" + name + "\".");
            }
         }
      }
      return target;
   }


   /***************************************************************************
    * Returns the section descriptor related to this section name.  Pattern
    * matching is used.
    * 
    * @param name
    *           section name
    ***************************************************************************
    */
   private SectionDescriptor getSectionDescriptor(String name) {
      SectionDescriptor match = null;
      // Requires allowedSections to be set, either by the three-argument constructor or by
      // selectFormat() during read().
      for (SectionDescriptor allowedSection : allowedSections) {
         if (isMatch(name, allowedSection.getName(),
             allowedSection.isWildcard()))
         {
            /*
             * Selection among matching literal and wildcard section names is
             * simple: the literal match wins.
             */

            if (match == null
                || !allowedSection.isWildcard()  /* no wildcard: better match */
                || match.getName().length() <= allowedSection.getName().length())
            {//-takes the later match if same length
               match = allowedSection;
               if (!match.isWildcard()) { // if no wildcard, best is literal
                  break;
               }
            }
         }
      }

      return match;
   }


   /**
    * Returns a list of all the exchange file sections whose names match the
    * specified pattern. An empty list is created if no sections exist.
    * 
    * @param pattern
    *           section name pattern
    * @return exchange file sections that match the pattern; if no sections
    *         match, the list is empty
    * @see #getSection(String)
    */
   synchronized public List<ExchangeFileSection> getSections(String pattern,
      boolean isWildcard)
   {
      List<ExchangeFileSection> matched =
         new ArrayList<ExchangeFileSection>(CAPACITY);

      for (ExchangeFileSection s : sections) {
         if (isMatch(s.getName(), pattern, isWildcard)) {
            matched.add(s);
         }
      }

      return matched;
   }


   /**
    * Returns the signature for this exchange file.  If the signature is
    * unavailable, it is automatically initialized using the exchange file
    * type, version number 0, and the current date and time.
    * <p>
    * Note: The returned signature should be checked for consistency with the
    * exchange file type.
    * 
    * @return signature
    */
   public ExchangeFileSignature getSignature() {
      // Created lazily for files built in memory. read() always replaces it with the signature
      // read from the input.
      if (signature == null) {
         signature = new ExchangeFileSignature(this, type, 0, Date.now());
      }

      return signature;
   }


   /**
    * Returns the type of this exchange file.
    * 
    * @return  type
    */
   public String getType() {
      return type;
   }


   /*
    * Returns <code>true</code> if the target string matches this specified
    * pattern, and <code>false</code> otherwise. The target string may be
    * <code>null</code>. The pattern may be <code>null</code> or a zero-length
    * string.
    * 
    * @param s
    *           the target string
    * @param pattern
    *           the pattern
    * @param isWildcard
    *           <code>true</code> if the pattern may be a wildcard
    * @return <code>true</code> if target matches pattern; <code>false</code>
    *         otherwise
    */
   private static boolean isMatch(String s, String pattern, boolean isWildcard)
   {
      /*
       * Only supports two possible matches: equality and, if the pattern is a
       * wildcard pattern, prefix matches. There is no longest
       * pattern match selection. Note that wildcard comparison with the empty
       * pattern is allowed: it matches any target.
       */
      String subject = (s == null ? "" : s);
      String pat = (pattern == null ? "" : pattern);
      // Equality always matches; a wildcard pattern also matches as a prefix. For example,
      // ("SECTION", "SECT", true) is true and ("SECTION", "SECT", false) is false. Null on either
      // side counts as "", so a null target matches a null or empty pattern even without a
      // wildcard.
      return subject.equals(pat)
         || (isWildcard
               && (pat.length() == 0 || subject.startsWith(pat)));
   }


   /***************************************************************************
    * Creates an exception whose message is prefixed with the exchange file
    * name.
    * 
    * @param message
    *           the human-readable message that is contained in the exception
    * @return the newly created exception
    ***************************************************************************
    */
   public ExchangeFileException logException(String message) {
      return logException(message, null);
   }


   /***************************************************************************
    * Creates an exception whose message is prefixed with the exchange file
    * name, nesting the specified cause.
    * 
    * @param message
    *           the human-readable message that is contained in the exception
    * @param cause
    *           the underlying cause; may be <code>null</code>
    * @return the newly created exception
    ***************************************************************************
    */
   public ExchangeFileException logException(String message, Throwable cause) {
      // A null name still yields a usable prefix, so the exception can be built before the file is
      // named.
      return new ExchangeFileException(String.format(
         "%s: %s",
         name == null ? "unknown" : name,
         message),
         cause);
   }


   /***************************************************************************
    * Creates an exception whose message is prefixed with the exchange file
    * name and the current line number.
    ***************************************************************************
    */
   public ExchangeFileException logIOException(String message) {
      // lineNum is the last physical line consumed by readLine(). It stays 0 if nothing was read,
      // and keeps its last read value during writing.
      return new ExchangeFileException(
         String.format("%s (%d): %s",
            name == null ? "<unknown" : name,
            lineNum,
            message));
   }


   /**
    * Returns a new section belonging to the specified exchange file.
    * 
    * @param xfile       exchange file to which the section belongs
    * @param name        section name
    * @param fieldNames  names of fields; length indicates number of fields
    * @return            newly created section
    */
   static public ExchangeFileSection makeSection(ExchangeFile xfile,
      String name,
      String[] fieldNames)
   throws ExchangeFileException
   {
      SectionDescriptor descriptor = xfile.getSectionDescriptor(name);

      if (descriptor == null) {
         throw new ExchangeFileException("Section named \"" + name
            + "\" not permitted.");
      }

      // When the fields imply the count, a count name is attached only if field names are given; a
      // null fieldNames gives a section without a count name.
      if (descriptor.fieldsImpliesCount()) {
         return new ExchangeFileSection(xfile, name,
            (fieldNames == null ? null : descriptor.getCountName()), fieldNames);
      } else {
         return new ExchangeFileSection(xfile, name,
            descriptor.getCountName(), fieldNames);
      }
   }


   /**
    * Starts a new line.
    * 
    * @throws ExchangeFileException I/O error
    */
   protected void newLine() throws ExchangeFileException {
      try {
         // Lines always end in CRLF whatever the platform. Resetting lineLth makes wrapOnLongLine
         // measure from the start of the new line.
         out.write("\r\n");
         lineLth = 0;
      } catch (IOException ex) {
         throw logIOException("I/O error: " + ex.getMessage());
      }
   }


   /**
    * Inserts the section into the exchange file if it is not already a member.
    * The section is placed at the end of the list.
    * 
    * @param section     exchange file section to be added
    */
   public void putSection(ExchangeFileSection section) {
      // Null and already present sections (by equals) are ignored, so a section appears at most
      // once through this method.
      if (section != null  &&  ! sections.contains(section)) {
         sections.add(section);
      }
   }


   /**
    * Reads and loads the exchange file from the specified input stream.
    * 
    * @param in
    *           buffered input stream for reading the exchange file
    */
   public void read(BufferedReader in) throws ExchangeFileException {
      this.in = in;

      // The signature must exist before the type check and format selection below, which both use
      // its type.
      signature = new ExchangeFileSignature(this);

      if (type == null) {
         // With no type given, the subclass chooses the descriptors from the signature; otherwise
         // the signature must carry the same type, compared case-insensitively.
         allowedSections = selectFormat(); // may throw exception
         type = signature.getType();
      } else {
         if (! type.equalsIgnoreCase(signature.getType())) {
            throw logIOException("Signature type mismatch: expected \""
               + type + "\" and read \"" + signature.getType() + "\"");
         }
      }

      // Sections are appended to any already held. Reading ends when readHeader() returns null. An
      // unknown header aborts the read, but sections added before it remain in the list.
      for (;;) {
         ExchangeFileSection section = new ExchangeFileSection(this);

         String header = section.readHeader();
         if (header == null) {
            break;
         }

         SectionDescriptor desc;
         if ((desc = getSectionDescriptor(header)) == null) {
            throw logIOException("Unexpected section: \"" + header + "\"");
         }

         section.readBody(header, desc.getHasFields(), desc.fieldsImpliesCount(),
            desc.getCountName());

         sections.add(section);
      }
   }


   /**
    * Reads and loads the exchange file.
    * 
    * @param file
    *           file to be read
    */
   public void read(File file) throws ExchangeFileException {
      BufferedReader br = null;
      try {
         // The reader is closed in the finally block whether reading succeeds or throws.
         br = new BufferedReader(new FileReader(file));
         read(br);
      } catch (FileNotFoundException ex) {
         throw logIOException(
            "Specified exchange file '" + file + "' not found.");
      } finally {
         FileUtil.closeQuietly(br);
      }
   }


   /***************************************************************************
    * Returns a line from the exchange file, with continuation processing
    * (escaped newlines), comments, and blank lines removed. Returns
    * <code>null</code> on end-of-file. Never returns a zero-length string.
    * 
    * @return string read, or <code>null</code> on end-of-file
    ***************************************************************************
    */
   protected String readLine() throws ExchangeFileException {
      if (in == null) {
         throw logException("No input stream");
      }

      // A pushed-back line is handed out once. A pushed-back empty string comes back as null,
      // which callers see as end of input.
      if (pushbackLine != null) {
         String s = (pushbackLine.length() > 0 ? pushbackLine : null);
         pushbackLine = null;
         return s;
      }

      //- Check capacity after each append.
      StringBuffer lineBuf = new StringBuffer(100);
      int cap = lineBuf.capacity();

      String line;

      try {
         do {
            ++lineNum;
            line = in.readLine();
         } while (line != null
                  && (line.length() == 0 || (lineNum > 1 && line.charAt(0) == '#')));

         while (line != null) {
            // eliminate escapes, but allow for even number of backslashes
            boolean escapedEOL = false;
            // Count the trailing backslashes: an odd count means an escaped line end. "ab\"
            // continues, "ab\\" ends with an escaped backslash and does not, and "ab\\\"
            // continues.
            int q = line.length() - 1;
            while (q >= 0 && line.charAt(q) == '\\') {
               escapedEOL = ! escapedEOL;
               --q;
            }
            if (! escapedEOL) {
               break;
            }

            // Grows the buffer fivefold before it is three quarters full, but only while capacity
            // is under 10000. From 100 that gives 500, 2500, then 12500, after which StringBuffer
            // grows on its own.
            if (cap < 10000        // heuristic: expand at most 10K char buffer
                  && line.length() + lineBuf.length() >= cap * 3 / 4)
            {
               lineBuf.ensureCapacity(5 * cap);
               cap = lineBuf.capacity();
            }

            // Only the final backslash is dropped, and the next physical line is joined with no
            // separator. Continuation lines are never skipped as blank or comment lines.
            lineBuf.append(line.substring(0, line.length() - 1));
            line = in.readLine();
            ++lineNum;
         }

         // If input ends right after a continued line, line is null here and the text gathered so
         // far is still returned.
         if (line != null) {
            lineBuf.append(line);
         }
      } catch (EOFException ex) {
         // should not happen-- all EOFs occur on newline
      } catch (IOException ex) {
         throw logIOException("I/O error: " + ex.getMessage());
      }

      // Null only when nothing was gathered, so callers take null as end of file.
      return (lineBuf.length() > 0 ? lineBuf.toString() : null);
   }


   /**
    * Removes exchange file section from the exchange file. No change occurs if
    * the section does not belong to the exchange file.
    * 
    * @param section     exchange file section to be removed
    */
   public void removeSection(ExchangeFileSection section) {
      sections.remove(section);
   }


   /**
    * Removes all exchange file sections whose names match the specified
    * pattern. No change occurs if no section matches the pattern.
    * 
    * @param pattern
    *           name of section to be removed
    */
   synchronized public void removeSections(String pattern, boolean isWildcard)
   {
      // getSections() returns a new list, so removing from sections inside this loop does not
      // disturb the iteration.
      List<ExchangeFileSection> targets = getSections(pattern, isWildcard);

      for (ExchangeFileSection s : targets) {
         removeSection(s); // must use custom method, not Iterator.remove()
      }
   }


   /***************************************************************************
    * This method is invoked when the exchange file <code>type</code> is
    * unknown. It must return the allowed format for subclasses' exchange file
    * types, or throw an exception if the type is unknown. In this method, the
    * exchange file signature may be used to make the format selection.
    * <p>
    * This method may
    * <ol>
    * <li>use <code>getSignature())</code> to reconstruct the exchange file
    * signature after it is read from the sub-stream
    * <li>throw an exception if a format cannot be selected
    * <li>use a static strategy to select a descriptor
    * </ol>
    * 
    * @return section descriptors for the selected allowed format; must not be
    *         <code>null</code>, but may have length 0 (no sections allowed)
    * @throws ExchangeFileException
    *            exchange file type is either unknown or not permitted
    */
   protected SectionDescriptor[] selectFormat() throws ExchangeFileException {
      // Default for files with no known type; subclasses override it. Here getSignature() returns
      // the signature already read by read().
      throw logException("Not a recognized format: ("
         + getSignature().getType() + ", "
         + getSignature().getVersion() + ").");
   }


   /**
    * Sets the attribute from the value of the specified field.
    * 
    * @param record
    *           record whose values are used to modify the entry element
    * @param section
    *           section describing the record
    * @param entry
    *           element to be modified
    * @param fieldName
    *           name of field used to modify element
    */
   public static void setElementAttributeFromRecord(
                         ExchangeFileRecord   record,
                         ExchangeFileSection  section,
                         Element              entry,
                         String               fieldName)
   {
      if (null == record) {
         throw new IllegalArgumentException("Null: record");
      }
      if (null == section) {
         throw new IllegalArgumentException("Null: section.");
      }
      if (null == entry) {
         throw new IllegalArgumentException("Null: target.");
      }
      if (null == fieldName) {
         throw new IllegalArgumentException("Null: fieldName.");
      }

      // A field name the section does not define is skipped without error.
      int index = section.getFieldIndex(fieldName);
      if (index >= 0) {
         entry.setAttribute(fieldName, record.getField(index));
      }
   }


   /**
    * Repopulates the element (entry) from specified record and section.
    * 
    * @param section
    *           exchange file section whose fields are used to modify the entry
    *           element
    * @param record
    *           record whose values are used to modify the entry element
    * @param entry
    *           element to be modified
    * @param keyName
    *           name of field used as key in record
    */
   public static void setElementFromRecord(
                         ExchangeFileSection  section,
                         ExchangeFileRecord   record,
                         Element              entry,
                         String               keyName)
   {
      if (null == section) {
         throw new IllegalArgumentException("Null: section.");
      }
      if (null == record) {
         throw new IllegalArgumentException("Null: record.");
      }
      if (null == entry) {
         throw new IllegalArgumentException("Null: target.");
      }

      // The record name is stored as an attribute only when a non-empty key name is given.
      if (! StringUtil.isEmpty(keyName)) {
         entry.setAttribute(keyName, record.getName());
      }

      Iterator<String> i = section.getFieldNames();
      while (i.hasNext()) {
         setElementAttributeFromRecord(record, section, entry, i.next());
      }
   }


   /***************************************************************************
    * Repopulates the entry element with the data from the specified section.
    * Specified records are not saved.
    * <p>
    * Because each section may be contain data duplicated in another component
    * (e.g., record names in a section's records), not all the original data for
    * a section can be restored if overwritten. The current policy is to allow
    * this and let the using client to ensure consistency.
    * 
    * @param section
    *           exchange file section whose values are used to modify the entry
    *           element
    * @param target
    *           element to be modified
    * @param recordName
    *           unique element name for each record; may be <code>null</code>
    *           if section contains name-value pairs
    * @param keyName
    *           name of fields containing keys; ignored if <code>recordName</code>
    *           is <code>null</code>
    * @param ordinalName
    *           name of attribute containing the ordinal position of the record;
    *           ignored if <code>recordName</code> is <code>null</code>
    ***************************************************************************
    */
   public static void setElementFromSection(
                         ExchangeFileSection  section,
                         Element              target,
                         String               recordName,
                         String               keyName,
                         String               ordinalName)
   {
      if (null == section) {
         throw new IllegalArgumentException("Null: section.");
      }
      if (null == target) {
         throw new IllegalArgumentException("Null: target.");
      }
      // recordName is needed only when records become child elements, which happens when the
      // section has fields.
      if (section.getFieldCount() > 0 && recordName == null) {
         throw new IllegalArgumentException("Null: recordName.");
      }

      boolean hasFields = section.getFieldCount() > 0;
      int ordinal = 0;
      // With fields, each record becomes a child element in record order, with ordinals counted
      // from 0. Without fields, each record becomes an attribute of target named by the record,
      // and a later record with the same name overwrites the earlier value.
      if (hasFields) {
         Element child;
         Document doc = target.getOwnerDocument();
         if (doc == null) {
            // createElement() needs the owner document, so a target without one cannot receive
            // children.
            throw new IllegalArgumentException("Target has no owner document.");
         }

         Iterator<ExchangeFileRecord> i = section.getRecords();
         while (i.hasNext()) {
            ExchangeFileRecord record = i.next();
            child = doc.createElement(recordName);
            setElementFromRecord(section, record, child, keyName);
            if (ordinalName != null) {
               child.setAttribute(ordinalName, String.valueOf(ordinal));
            }
            target.appendChild(child);
            ++ordinal;
         }
      } else {
         Iterator<ExchangeFileRecord> i = section.getRecords();
         while (i.hasNext()) {
            ExchangeFileRecord record = i.next();
            target.setAttribute(record.getName(), record.getField(0));
         }
      }
   }


   /**
    * Sets the maximum line length for saving the exchange file.  Lines are
    * wrapped and continued by escaped newlines.  Line length should be at least
    * 4 to account for line continuation code.  If set to 0, lines
    * can be any length.  Note that negative lengths should be interpreted the
    * same way that 0 is interpreted.
    * 
    * @param maxLineLth  maximum line length; 0 means unlimited
    */
   public void setMaxLineLth(int maxLineLth) {
      this.maxLineLth = maxLineLth;
   }


   /**
    * Ends the current line and starts a new one if the maximum line length is
    * exceeded (when we are about to write the next <code>cnt</code>
    * characters). Before starting a new line, an escaped newline is written.
    * This should be called before writing the next <code>cnt</code>
    * characters.   This method operates silently if <code>maxLineLth</code> is
    * 0.
    * 
    * @param cnt         number of characters to be written
    * @throws ExchangeFileException I/O error
    */
   protected void wrapOnLongLine(int cnt) throws ExchangeFileException {
      // ">=" keeps room for the trailing backslash. With the maximum of 76, lineLth 74 and cnt 2
      // give 76, so the line wraps: a wrapped line holds at most 75 characters plus the backslash.
      // Zero or negative maxLineLth never wraps.
      if (maxLineLth > 0  &&  lineLth + cnt >= maxLineLth) {
         try {
            // The backslash before CRLF is the escaped line end that readLine() joins back into
            // one line.
            out.write('\\');
            newLine();
         } catch (IOException ex) {
            throw logIOException("I/O error: " + ex.getMessage());
         }
      }
   }


   /**
    * Writes the exchange file to the specified output stream.
    * 
    * @param out
    *           buffered output stream for saving the exchange file
    */
   public void write(BufferedWriter out) throws ExchangeFileException {
      this.out = out;

      // The signature always precedes the sections, which are written in list order. out is kept
      // in a field because the lower-level write methods use it.
      getSignature().write();

      for (ExchangeFileSection s : sections) {
         s.write();
      }
   }


   /***************************************************************************
    * Writes a sequence of characters as fully escaped literal text, using
    * escape sequences only if required.
    * 
    * @param s
    *           the characters to be written as a single line
    ***************************************************************************
    */
   protected void write(String s) throws ExchangeFileException {
      write(s, null);
   }


   /***************************************************************************
    * Writes a sequence of characters as fully escaped literal text, using
    * escape sequences only if required. The additional list of metacharacters
    * are written with a leading backslash escape.
    * 
    * @param s
    *           the characters to be written
    * @param metacharacters
    *           escaped list of characters to be written with a leading
    *           backslash, in addition to the default list of metacharacters
    *           ("\b\t\n\f\r\\")
    * @throws ExchangeFileException
    *            I/O error writing
    ***************************************************************************
    */
   protected void write(String s, String metacharacters) throws ExchangeFileException {
      // Null means only the fixed escapes below apply.
      String metas = metacharacters == null ? "" : metacharacters;

      try {
         for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);

            switch (c) {
               case '\b':
               case '\t':
               case '\n':
               case '\f':
               case '\r':
               case '\\':
                  // Every escape is measured as a whole before writing, so a wrap never splits it
                  // from its backslash.
                  wrapOnLongLine(2);
                  out.write('\\');

                  switch (c) {
                     case '\b':
                        c = 'b';
                        break;
                     case '\t':
                        c = 't';
                        break;
                     case '\n':
                        c = 'n';
                        break;
                     case '\f':
                        c = 'f';
                        break;
                     case '\r':
                        c = 'r';
                        break;
                     case '\\':
                        c = '\\';
                        break;
                  }

                  out.write(c);

                  lineLth += 2;
                  break;
               default:
                  // Caller metacharacters are tested only after the fixed escapes, so they cannot
                  // change how those are written.
                  if (metas.indexOf(c) >= 0) {
                     wrapOnLongLine(2);
                     out.write(new char[] { '\\', c });
                     lineLth += 2;
                  } else if (c < 0x20) {  // non-printing characters
                     // Control characters outside the fixed set are written as "\x" plus hex,
                     // counted as 4 characters.
                     wrapOnLongLine(4);
                     out.write("\\x" + StringUtil.toHex((byte) c));
                     lineLth += 4;
                  } else if (c > 0xFF) {  // non-LATIN-1 Unicode characters
                     wrapOnLongLine(6);
                     out.write("\\u"
                        + StringUtil.toHex((byte) ((c >> 8) & 0xFF))
                        + StringUtil.toHex((byte) (c & 0xFF)));
                     lineLth += 6;
                  } else {
                     wrapOnLongLine(1);
                     out.write(c);
                     ++lineLth;
                  }
                  break;
            }
         }
      } catch (IOException ex) {
         throw logIOException("I/O error: " + ex.getMessage());
      }
   }


   /***************************************************************************
    * Writes a line of character as fully escaped literal text, using escape
    * sequences only if required. 
    * 
    * @param s
    *           the characters to be written as a single line
    * @throws ExchangeFileException
    *            I/O error writing
    ***************************************************************************
    */
   protected void writeLine(String s) throws ExchangeFileException {
      write(s);
      newLine();
   }


   /**
    * Pushes back the line read by <code>readLine()</code>. Use this method to
    * unread only one line, after <code>readLine()</code> is called.
    * 
    * @param  line       line to be pushed back
    * @throws ExchangeFileException a line is already pushed back
    */
   protected void unreadLine(String line) throws ExchangeFileException {
      // Only one line can be pushed back; a second unread before the next readLine() throws.
      // Pushing back null leaves nothing pushed back.
      if (pushbackLine != null) {
         throw logIOException("Cannot unread line.");
      }

      pushbackLine = line;
   }

}

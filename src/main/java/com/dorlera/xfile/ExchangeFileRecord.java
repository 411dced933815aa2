package com.dorlera.xfile;

import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates the fields, name, and value of an exchange file record.
 * 
 */
public class ExchangeFileRecord {
   // ~ Public static fields/initializers ********************************************

   // return value when looking for nonexistent empty fields
   static public final List<String> EMPTY_FIELDS =
      Collections.unmodifiableList(new ArrayList<String>(0));


   // ~ Static fields/initializers ********************************************
   
   /* size of internal lists */
   static protected final int CAPACITY = 10;
   
   /** delimiter between fields */
   private static final char DELIM = ',';
   

   // ~ Instance fields *******************************************************

   /* container for fields */
   private final List<String> fields;
   
   /* name used to identify record */
   private final String name;
   
   
   // ~ Constructors **********************************************************

   /**
    * Instantiates a new exchange file record; called by factory.
    * <blockquote><code>
    * ExchangeFileFactories.makeRecord(section, name, value);
    * </code></blockquote>
    * 
    * @param section
    *           exchange file section to which record belongs
    * @param name
    *           record name
    * @param value
    *           single or comma-separated field values
    */
   protected ExchangeFileRecord(ExchangeFileSection section, String name,
      String value) throws ExchangeFileException {
      // Sections with zero or one field still hold one value per record: a count of 0 or 1 gives 1
      // value, and a count of 3 gives 3.
      int count = section.getFieldCount() > 1 ? section.getFieldCount() : 1;
      this.name = name;
      fields = parse(section.getFile(), value, count);
      if (fields.size() != count) {
         throw section.getFile().logIOException(
            "Wrong field count in record \"" + name +
               "\": expected " + section.getFieldCount() +
               "; read " + fields.size() + ".");
      }
   }

   
   /**
    * Instantiates a new exchange file record from a list of field values.
    * 
    * @param section  exchange file section to which record belongs
    * @param name     record name
    * @param values   field values
    */
   protected ExchangeFileRecord(ExchangeFileSection section, String name,
         List<String> values)
      throws ExchangeFileException
   {
      Validator.notNull("values", values);
      int count = section.getFieldCount() > 1 ? section.getFieldCount() : 1;
      if (values.size() != count) {
         throw section.getFile().logIOException(
            "Wrong number of field values in record \"" + name +
               "\": expected " + count + "; got " + values.size() + ".");
      }
      this.name = name;
      // Copied, so later changes to the caller's list do not reach the record.
      fields = new ArrayList<String>(values);
   }
   
   
   // ~ Methods ***************************************************************
   
   /**
    * Returns the value of the field at specified index.
    * 
    * @param index       field index
    * @return            field value
    * @exception ArrayIndexOutOfBoundsException
    *                    field index is out of range
    */
   public String getField(int index)
      throws ArrayIndexOutOfBoundsException
   {
      return fields.get(index);
   }

   
   /**
    * Returns a read-only list of field values.  All changes to the list should
    * be made through the record's <code>setField()</code> method.
    * 
    * @return  list of field values
    */
   public List<String> getFields() {
      // A read-only view: it still reflects later setField() calls.
      return Collections.unmodifiableList(fields);
   }

   
   /**
    * Returns the name of this exchange file record.
    * 
    * @return   exchange file name
    */
   public String getName() {
      return name;
   }

   
   /*
    * Parse the field list into the required number of fields. Whitespace
    * before a field is skipped. Whitespace that precedes
    * the next delimiter is ignored (removed). Quoted strings are allowed, and
    * whitespace around quotes is ignored. No text can follow a closing quote
    * if it is not the field delimiter.  Any character can be escaped with a
    * backslash, including the quotation mark and the comma.  
    */
   private static List<String> parse(ExchangeFile xfile, String value, int count)
      throws ExchangeFileException
   {
      int capacity = 50; //- set by heuristic, not science
      StringBuilder fld = new StringBuilder(capacity);
      List<String> flds = new ArrayList<String>(count);
      int length = value.length();
      int next = 0;
      // Parsing continues only while the previous field ended at a delimiter. Too few fields give
      // a shorter list, which the constructor rejects.
      boolean delimited = true; // a field follows

      for (int iField = 0; iField < count && delimited; iField++) {
         delimited = false;
         while (next < length && Character.isWhitespace(value.charAt(next))) {
            ++next;
         }

         boolean quoteClosed = false;
         char delim;

         /* quoted field value is next */
         if (next < length && value.charAt(next) == '"') {
            delim = '"';
            ++next;
         } else {
            // Single-field records use char 0 as the delimiter, so commas stay text: "a, b" with
            // count 1 is the one field "a, b".
            delim = (count > 1 ? DELIM : (char) 0);
         }

         fld.setLength(0);
         while (next < length) {
            char c = value.charAt(next);

            if (c == delim) {
               /* delimiter; perform field delimiter computation */
               if (delim == '"') {
                  /* done with quoted string; check for trailing text before comma */
                  quoteClosed = true;
                  ++next;
                  while (next < length
                         && Character.isWhitespace(value.charAt(next)))
                  {
                     ++next;
                  }
                  // A closing quote at the very end finishes the field without a delimiter, so
                  // delimited stays false and no further field is read.
                  if (next >= length) {
                     break;
                  }
                  if (value.charAt(next) != DELIM) {
                     throw xfile.logIOException("Unexpected text follows quoted field value.");
                  }
               }
               // done with field: step over delimiter
               delimited = true;
               ++next;
               break;
            } else if (c == '\\') {
               // A lone backslash at the end stays a literal backslash, since c is still '\\' when
               // the switch runs.
               if (next == length - 1) { // can happen: lone backslash at EOL
                  // let this one through as literal backslash
               } else {
                  ++next;
                  c = value.charAt(next);
               }
               // Any other escaped character is kept and its backslash dropped, so "a\,b" stays
               // one field "a,b".
               switch (c) {
                  case 'b':
                     c = '\b';
                     break;
                  case 'f':
                     c = '\f';
                     break;
                  case 'n':
                     c = '\n';
                     break;
                  case 'r':
                     c = '\r';
                     break;
                  case 't':
                     c = '\t';
                     break;
                  case '"':
                     c = '"';
                     break;
                  case '\\':
                     c = '\\';
                     break;
                  case 'x': {
                     ++next;
                     int ch = 16 * Character.digit(value.charAt(next), 16);
                     ++next;
                     c = (char)(ch + Character.digit(value.charAt(next), 16));
                  }
                     break;
                  case 'u': {
                     ++next;
                     int ch = Character.digit(value.charAt(next), 16) << 12;
                     ++next;
                     ch |= Character.digit(value.charAt(next), 16) << 8;
                     ++next;
                     ch |= Character.digit(value.charAt(next), 16) << 4;
                     ++next;
                     ch |= Character.digit(value.charAt(next), 16);
                     c = (char) ch;
                  }
                     break;
               }
            }

            // do only if dynamically growing buffer, max of 10K
            if (capacity < 10240 && fld.length() >= 3 * capacity / 4) {
               fld.ensureCapacity(5*capacity);
               capacity = fld.capacity();
            }

            fld.append(c);
            ++next;
         }

         if (delim == '"') {
            if (! quoteClosed) {
               throw xfile.logIOException("Unterminated quoted field.");
            }
         } else {
            /* trailing whitespace on unquoted fields is eliminated */
            int lth;
            // Trailing whitespace is trimmed after escapes are decoded, so an escaped trailing tab
            // is removed too. Quoted fields keep all of theirs.
            for (lth = fld.length();
                  lth > 0 && Character.isWhitespace(fld.charAt(lth - 1));
                  --lth)
            {} // for (lth...)
            fld.setLength(lth);
         }

         flds.add(fld.toString());
      } // for (iField...)

      // Text left after count fields is an error: with count 2, "a,b,c" fails, while "a,b," ends
      // exactly at the end and passes.
      if (next < length) {
         throw xfile.logIOException("Record contains too many fields.");
      }

      return flds;
   }

   
   /**
    * Sets the indexed field to the specified value. The specified
    * value must not be <code>null</code>.
    * 
    * @param value       value of field
    * @param index       index of field to be set
    * @exception ArrayIndexOutOfBoundsException
    *                    field index is out of range
    */
   public void setField(String value, int index)
      throws ArrayIndexOutOfBoundsException
   {
      fields.set(index, value);
   }
}

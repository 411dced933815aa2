package com.dorlera.xfile;

import com.dorlera.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One named section of an exchange file. It is written and read as a "[name]" header, an optional
 * "Fields=" record, an optional count record, then key=value records up to the next line that
 * starts with '[' or the end of the file.
 */
public class ExchangeFileSection
  {
  public static final List<ExchangeFileRecord> EMPTY_RECORDS = Collections.unmodifiableList(new ArrayList<>(0));
  /**
   * Initial capacity for the records and fieldNames collections
   */
  protected static final int CAPACITY = 10;

  /**
   * Name used to identify a field name list record.
   * Value is: <b>"Fields"</b>.
   */
  public static final String FIELDS_RECORD_NAME = "Fields";

  private final List<String> fieldNames = new ArrayList<>(CAPACITY);
  /**
   * Records keep insertion order, which is also the order write() emits them. Names need not be
   * unique, and lookups by name return the first case-insensitive match.
   */
  private final List<ExchangeFileRecord> records = new ArrayList<>(CAPACITY);
  private String countName;
  private String name;
  private ExchangeFile xfile;

  /**
   * Creates an empty section that must be subsequently parsed by
   * calls to <code>readHeader()</code> and <code>readBody(...)</code>.
   * Use this constructor to read sections from an existing
   * exchange file for which the section descriptor list is not known.
   *
   * @param xfile  the file to which this section belongs (must not be
   *               <code>null</code>).
   */
  public ExchangeFileSection( ExchangeFile xfile )
    {
    this.xfile = xfile;
    }

  /**
   * Supplied constructor that initializes this section
   * description instance and DOES NOT read the xfile.
   * Use this constructor to parse a known file type or
   * section.
   *
   * @param xfile      the file to which this section belongs.
   * @param name       the name of this section.
   * @param countName  the name of the variable that contains the
   *   record count (no count record if null).
   * @param fieldNames list of field names; order implies field
   *   position and is independent of the "Fields=" record
   *   convention (null if no fields).
   */
  public ExchangeFileSection( ExchangeFile xfile,
                              String name,
                              String countName,
                              String[] fieldNames
                            )
    {
    this.xfile = xfile;
    this.name  = name;
    this.countName = countName;
    if (fieldNames != null)
      {
      this.fieldNames.addAll( Arrays.asList( fieldNames ));
      }
    }

  /**
   * Appends a record with scalar values to this section.
   *
   * @param value the value to write to the record.
   *
   * @throws com.dorlera.xfile.ExchangeFileException
   */
  public synchronized void appendRecord( String name, String value )
      throws ExchangeFileException
    {
    // There is no duplicate check. A record with an existing name is added after it, and
    // getRecord(name) still returns the earlier one.
    records.add( new ExchangeFileRecord( this, name, value ));
    }

  /**
   * Appends an array of values to this section.
   *
   * @param fields an array containing the record field values.
   *
   * @throws com.dorlera.xfile.ExchangeFileException
   */
  public synchronized void appendRecord( String name, String[] fields )
      throws ExchangeFileException
    {
    records.add( new ExchangeFileRecord( this, name, Arrays.asList( fields )));
    }


  /**
   * Appends a list of values to this section.
   *
   * @param fields a <code>List</code> that contains the record field values.
   *
   * @throws com.dorlera.xfile.ExchangeFileException
   */
  public synchronized void appendRecord( String name, List<String> fields )
      throws ExchangeFileException
    {
    records.add( new ExchangeFileRecord(this, name, fields ));
    }

  public String getCountName()
    {
    return countName;
    }

  public int getFieldCount()
    {
    return fieldNames.size();
    }

  /**
   * Finds the index of the named field.
   *
   * @param  name the name of the desired field.
   *
   * @return zero-based index of <code>name</code> (-1 if not found).
   */
  public int getFieldIndex( String name )
    {
    int limit = getFieldCount();
    int index = -1;

    for ( int i=0; i < limit; ++i )
      {
      // equalsIgnoreCase(null) is false, so a null name yields -1.
      if (fieldNames.get( i ).equalsIgnoreCase( name ))
        {
        index = i;
        break;
        }
      }

    return index;
    }

  public Iterator<String> getFieldNames()
    {
    // The iterator reads the live list, not a snapshot, and its remove() throws
    // UnsupportedOperationException.
    return Collections.unmodifiableList( fieldNames ).iterator();
    }

  protected ExchangeFile getFile()
    {
    return xfile;
    }

  public String getName()
    {
    return name;
    }

  public synchronized ExchangeFileRecord getRecord( String name )
    {
    int index = getRecordIndex( name );

    return (index < 0) ? null : records.get( index );
    }

  /**
   * An index outside 0..size-1 yields null instead of an exception.
   */
  public synchronized ExchangeFileRecord getRecord( int index )
    {
    return (index >= 0) && (records.size() > index)
           ? records.get( index )
           : null;
    }

  public synchronized int getRecordCount()
    {
    return records.size();
    }

  protected synchronized int getRecordIndex( String name )
    {
    int index = -1;
    int limit = records.size();

    for ( int i = 0; i < limit; ++i )
      {
      if (records.get( i ).getName().equalsIgnoreCase( name ))
        {
        index = i;
        break;
        }
      }

    return index;
    }

  public synchronized Iterator<ExchangeFileRecord> getRecords()
    {
    // The lock is released on return, so appending or removing records while the caller iterates
    // ends in ConcurrentModificationException.
    return Collections.unmodifiableList( records ).iterator();
    }


  /**
   * Replaces the value of the named record or appends
   * a new record when the record is not found.
   * <p> Any existing record named, <code>name</code>
   * is removed before writing the new value.
   * </p>
   * @param name      the name of the record to update.
   * @param value     the new value.
   *
   * @throws com.dorlera.xfile.ExchangeFileException
   */
  public synchronized void putRecord( String name, String value )
      throws ExchangeFileException
    {
    // Only the first record with this name is removed. The replacement goes to the end, so the
    // record changes position.
    removeRecord( name );
    records.add( new ExchangeFileRecord( this, name, StringUtil.asString( value )));
    }


  /**
   * Replaces the value of the named record or appends
   * a new record when the record is not found.
   * <p> Any existing record named, <code>name</code>
   * is removed before writing the new value.
   * </p>
   * @param name      the name of the record to update.
   * @param fields    list of values to assign to the record.
   *
   * @throws com.dorlera.xfile.ExchangeFileException
   */
  public synchronized void putRecord( String name, List<String> fields )
      throws ExchangeFileException
    {
    removeRecord( name );
    records.add( new ExchangeFileRecord( this, name, fields ));
    }


  /**
   * Reads the lines after the header. A null hasFields makes the Fields record optional, detected
   * by peeking. fieldsImpliesCount makes the line after a Fields record the count record whatever
   * its key. Otherwise a count record is read only when countName is given, and it must carry that
   * key.
   */
  protected void readBody( String name,
                           Boolean hasFields,
                           boolean fieldsImpliesCount,
                           String countName
                         )
    throws ExchangeFileException
    {
    this.name = name;

    boolean fields;

    if ( hasFields == null )
      {
      String fieldsRec = xfile.readLine();
      // The section may be empty: at the end of the file or before the next header.
      fields = fieldsRec != null && fieldsRec.charAt(0) != '['
               && new Record( fieldsRec ).getKey().equalsIgnoreCase( FIELDS_RECORD_NAME );
      // Pushing the line back lets the Fields read below, or the record loop, see it again.
      xfile.unreadLine( fieldsRec );
      }
    else
      {
      fields = hasFields;
      }

    if (fields)
      {
      // Get the field names.
      Record r = new Record( xfile.readLine() );

      // When fields are expected, the Fields record must be the first line of the body.
      if (!r.getKey().equalsIgnoreCase( FIELDS_RECORD_NAME ))
        {
        throw xfile.logIOException(
                      "Missing \"Fields\" record for section: " + name
                      );
        }

      String fieldString = r.getValue();

      // Names are split at a comma plus any spaces, so "A, B,C" gives A, B and C. Spaces before
      // the first name are kept.
      fieldNames.addAll( Arrays.asList( fieldString.split( ", *" )));

      // "".split(...) returns one empty element, so a bare "Fields=" passes the size test and is
      // caught only by the isEmpty test.
      if (fieldNames.isEmpty() || fieldString.isEmpty())
        {
        throw xfile.logIOException( "Empty field list in section "+ name );
        }
      }

    int recordCnt = 0;

    if ((fieldsImpliesCount && fields ) || (countName != null) )
      {
      Record r = new Record( xfile.readLine() );
      if ((! fieldsImpliesCount) && !( r.getKey().equalsIgnoreCase( countName )))
        {
        throw xfile.logIOException(
                      "Missing count record: \""+ countName +"\" for section: " + name
                      );
        }
      try
        {
        // The value must be a bare integer. "Count=12" gives 12, while "Count= 12" is rejected.
        recordCnt = Integer.parseInt( r.getValue() );
        // The key actually read is kept, so write() reproduces the same count record name.
        this.countName = r.getKey();
        }
      catch ( NumberFormatException ex )
        {
        throw xfile.logIOException(
                      "Bad record count: \""+ r.getValue() +
                      "\" ("+ ex.getMessage() +")"+
                      " for section: " + name
                      );
        }
      }

    // Get the records
    for ( ;; )
      {
      String s = xfile.readLine();

      if (s == null)
        {
        break;
        }

      // A '[' line is the next section's header. Pushing it back leaves it for readHeader.
      if ( s.charAt(0) == '[' )
        {
        xfile.unreadLine( s );
        break;
        }

      // Only the key is unescaped. The value is stored exactly as read.
      Record r = new Record( s );
      records.add( new ExchangeFileRecord( this, r.getKey(), r.getValue() ));
      }

    // Validate the expected number of records have been read.
    if ((countName != null) && (records.size() != recordCnt))
      {
      throw xfile.logIOException(
                    "Wrong record count in section \"" + name +
                    "\": expected " + recordCnt + "; read " + records.size()
                    );
      }
    }

  /**
   * Returns null at end of file. Otherwise the line must be wrapped in brackets, and "[Items]"
   * returns "Items".
   */
  protected String readHeader()
      throws ExchangeFileException
    {
    String s = xfile.readLine();

    if (s != null)
      {
      if ((s.charAt( 0 ) != '[') || (s.charAt( s.length()-1 ) != ']'))
        {
        throw xfile.logIOException( "Bad section header: \"" + s + "\"" );
        }

      s = s.substring( 1, s.length()-1 );
      }

    return s;
    }

  /**
   * Removes only the first case-insensitive match. Nothing happens when no record matches.
   */
  public synchronized void removeRecord( String name )
    {
    int i = getRecordIndex( name );
    if (i >= 0)
      {
      records.remove( i );
      }
    }

  /**
   * Field names and the count name stay, so a later write() still emits the Fields record and a
   * count of 0.
   */
  public synchronized void clear()
    {
    records.clear();
    }

  protected void write()
      throws ExchangeFileException
    {
    int fieldCount = getFieldCount();

    xfile.writeLine( "[" + getName() + "]" );

    if (fieldCount > 0)
      {
      Iterator<String> names = getFieldNames();

      xfile.write( FIELDS_RECORD_NAME + "=" );
      for ( int i = 0; names.hasNext(); ++i )
        {
        writeField( names.next(), i, fieldCount );
        }
      xfile.newLine();
      }

    if (countName != null)
      {
      // The count written is the current number of records, not the value that was read.
      xfile.writeLine( countName +"="+ records.size() );
      }

    Iterator<ExchangeFileRecord> r = getRecords();
    while ( r.hasNext() )
      {
      ExchangeFileRecord record = r.next();
      xfile.write( record.getName(), "=" );
      // Record splits a line at the first '=' that is not preceded by a backslash. The name is
      // written with "=" as its second argument, and the delimiter follows in a separate call.
      xfile.write( "=" );

      int i = 0;

      // Commas are placed using the section's field count. With no field names the count is 0 and
      // values are written with no separator, which suits single-value records.
      for ( Iterator<String> fields = record.getFields().iterator(); fields.hasNext(); ++i )
        {
        writeField( fields.next(), i, fieldCount );
        }

      xfile.newLine();
      }
    // A blank line ends each section.
    xfile.newLine();
    }

  /**
   * Writes one value and adds a comma unless it is the last of count items. With count 3, index 0
   * writes "a," and index 2 writes "c".
   */
  protected void writeField( String s, int index, int count )
      throws ExchangeFileException
    {
    // When count > 0 then this is a list of items following
    // a Fields=... record;
    // Append comma except after the final item.

    boolean listMember = (count > 0);
    boolean lastMember = listMember && (index == count-1);
    String escapeList  = listMember ? "," : "";

    // An empty value writes nothing, but its comma is still written so later values keep their
    // positions.
    if ( s.length() > 0 )
      {
      // Values that start with a quote, or have whitespace at either end, are wrapped in quotes so
      // the edge characters survive. The quote is then passed in the second argument along with
      // the comma.
      if ( (s.charAt(0) == '\"') ||
           Character.isWhitespace( s.charAt(0) ) ||
           Character.isWhitespace( s.charAt( s.length()-1 ) )
         )
        {
        xfile.write( "\"" );
        xfile.write( s, escapeList +"\"" );
        xfile.write( "\"" );
        }
      else
        {
        xfile.write( s, escapeList );
        }
      }

    if ( listMember )
      {
      if ( ! lastMember )
        {
        xfile.write( "," );
        }
      }

    }

  /**
   * A parsed record line; converts the key to unescaped form
   * if the key contains any escape sequences.
   */

  class Record
    {
    private String key;
    private String value;

    /**
     * A null line means end of file was reached where a record was required.
     */
    Record( String s )
        throws ExchangeFileException
      {
      int delim;

      if ( s == null )
        {
        throw xfile.logIOException( "Bad record: end of file" );
        }

      // Find the key-value delimiter.
      // The delimiter cannot be escaped or a literal backslash.

      for ( delim = s.indexOf( '=' );
            (delim > 0) && (s.charAt( delim-1 ) == '\\');
            delim = s.indexOf( '=', delim+1 )
          )
        {
        // Skip escaped delimiters.
        }

      if ( delim < 0 )
        {
        throw xfile.logIOException( "Bad record: missing '='" );
        }

      if (delim == 0)
        {
        throw xfile.logIOException( "Bad record: missing key" );
        }

      // "a\=b=c" splits at the second '=', giving key "a=b" and value "c".
      key   = toUnescaped( s.substring( 0, delim ));
      value = s.substring( delim + 1 );
      }


    String getKey()
      {
      return key;
      }

    String getValue()
      {
      return value;
      }

    void parse( ExchangeFile xfile, String s )
        throws ExchangeFileException
      {
      int delim = -1;

      // Find a non-escaped delimiter.
      do
        {
        delim = s.indexOf( '=', delim+1 );
        if (delim < 0)
          {
          throw xfile.logIOException( "Bad record: missing '='" );
          }

        if (delim == 0)
          {
          throw xfile.logIOException( "Bad record: missing key" );
          }
        }
      while (s.charAt( delim-1 ) == '\\');

      key   = s.substring( 0, delim );
      value = s.substring( delim+1 );
      }

    String toUnescaped( String s ) throws ExchangeFileException
      {
      int sLth  = s.length();
      StringBuffer b = new StringBuffer( sLth );
      char  c;

      for ( int i=0; i < sLth; ++i )
        {
        c = s.charAt( i );
        if (c == '\\')
          {
          if (++i >= sLth)
            {
            throw xfile.logIOException(
                          "Trailing backslash in string: \"" + s + "\"."
                          );
            }

          switch (c = s.charAt( i ))
            {
            case 'b':
              c = 0x08;
              break;
            case 't':
              c = 0x09;
              break;
            case 'n':
              c = 0x0A;
              break;
            case 'f':
              c = 0x0C;
              break;
            case 'r':
              c = 0x0D;
              break;
            case 'u':
              if ( i+4 < sLth )
                {
                byte[] ba = StringUtil.fromHex( s.substring( i+1, i+4+1 ));
                // Masking with 0xFF stops a byte such as 0xC3 from sign-extending. The two bytes
                // form the high and low halves of the char, so "0041" gives 'A'.
                c = (char) (((ba[0] & 0xFF) << 8) | (ba[1] & 0xFF));
                i += 4;
                }
              else
                {
                throw xfile.logIOException(
                              "Invalid Unicode escape sequence in string: \""
                              + s + "\"."
                              );
                }
              break;
            case 'x':
              if (i+2 < sLth)
                {
                c = (char) (StringUtil.fromHex( s.substring( i+1, i+2+1 ))[0] & 0xFF);
                i += 2;
                }
              else
                {
                throw xfile.logIOException(
                              "Invalid hex escape sequence in string: \""
                              + s + "\"."
                              );
                }
              break;
            } // switch
          } // (c == '\\')

        b.append( c );
        } // for

      // Every escape replaces at least two characters with one, so equal length means no escape
      // was present and the original string can be returned.
      return (sLth == b.length()) ? s : b.toString();
      }

    void write(ExchangeFile xfile) throws ExchangeFileException
      {
      xfile.write( key, "=" );
      xfile.write( "=" );
      xfile.writeLine( value );
      }

    }
  }

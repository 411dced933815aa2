/*
 * Reads and writes the one-line signature that begins an exchange file: the marker "#+" followed
 * by a timestamp, a type and a version number. The reading constructor consumes one line from the
 * file, checks the marker, splits the rest on whitespace and parses it in a fixed order: date,
 * time, type, version. Each failure is reported through the file's logging exception helpers.
 * write() emits the same layout that the reading constructor parses.
 */
package com.dorlera.xfile;

import com.dorlera.util.Date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

public class ExchangeFileSignature
  {
  private static final String PREFIX = "#+";
  private static final String TS_FORMAT = "yyyy/MM/dd HH:mm:ss";

  private String type;
  private int    version;
  private Date   timestamp;

  private final ExchangeFile xfile;

  public ExchangeFileSignature( ExchangeFile xfile,
                                String type,
                                int version,
                                Date timestamp
                              )
    {
    this.xfile = xfile;

    this.type = type;
    this.version = version;
    this.timestamp = new Date( timestamp );
    }

  protected ExchangeFileSignature(final ExchangeFile xfile)
      throws ExchangeFileException
    {
    this.xfile = xfile;

    // Only the first 120 characters are kept in head, so error messages stay short even when the
    // line is long.
    String sig = xfile.readLine();
    // Save the head for logging
    // in the event of an exception.
    String head = (sig == null) ? null : sig.substring( 0, Math.min( 120, sig.length() ));

    // A null or too-short line means the file ended before any signature.
    if (sig == null || sig.length() < PREFIX.length())
      {
      throw xfile.logException( "Premature end of file" );
      }

    if (!PREFIX.equals( sig.substring( 0, PREFIX.length() )))
      {
      throw xfile.logIOException( "Invalid signature: \""+ head + "\"" );
      }

    // The default tokenizer splits on whitespace, so a type containing spaces would change the
    // count and be rejected.
    StringTokenizer stok = new StringTokenizer( sig.substring( PREFIX.length() ));
    if (stok.countTokens() != 4)
      {
      throw xfile.logIOException( "Invalid signature: \""+ head + "\"" );
      }

    try
      {
      // The date and time tokens are joined with one space to match TS_FORMAT; the calls to
      // nextToken must stay in this order.
      timestamp = Date.parse( stok.nextToken() + " " + stok.nextToken(),
                              new SimpleDateFormat( TS_FORMAT ));
      this.type = stok.nextToken();
      }
    catch (ParseException ex)
      {
      throw xfile.logIOException("Bad date in signature: \""+ sig +"\""+
                                 " (" + ex.getMessage() +")"
                                 );
      }

    String v = stok.nextToken();

    try
      {
      version = Integer.parseInt( v );
      }
    catch ( NumberFormatException ex )
      {
      throw xfile.logIOException(
                    "Bad version number in signature: \""+ v +"\"."
                    );
      }
    }

  public Date getTimestamp()
    {
    return new Date( timestamp );
    }

  public String getType()
    {
    return type;
    }

  public int getVersion()
    {
    return version;
    }

  protected void write()
      throws ExchangeFileException
    {
    if (type == null)
      {
      throw xfile.logException( "Signature type field is null" );
      }

    if (timestamp == null)
      {
      // A missing timestamp is filled with the current time and kept, so later getTimestamp calls
      // return that time.
      timestamp = Date.now();
      }

    xfile.writeLine(
        PREFIX +
        timestamp.format( new SimpleDateFormat( TS_FORMAT )) +
        " " + type + " " + version
        );
    // A blank line follows the signature line.
    xfile.newLine();
    }

  public void setTimestamp(Date timestamp)
    {
    this.timestamp = new Date( timestamp );
    }

  public void setType(String type)
    {
    this.type = type;
    }

  public void setVersion(int version)
    {
    this.version = version;
    }

  }

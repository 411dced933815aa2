/*
 * Tests the exchange file format: sections holding named records, with an optional list of field
 * names and a count record. A file is built with makeSection, appendRecord, putRecord and
 * putSection, written to text and read back through a fresh ExchangeFile with the same type and
 * format. The test checks the signature line, escaping, line continuation and an exact rewrite.
 * Further tests check that the record factory rejects malformed field lists and that read rejects
 * malformed files.
 */
package com.dorlera.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlera.util.Date;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

public class ExchangeFileTest
  {
  /**
   * Allowed sections: Items has field names and a count record called Count, and the one-argument
   * "Extra." entry admits sections such as Extra.one and Extra.two, which are matched by that
   * prefix.
   */
  private static final SectionDescriptor[] FORMAT = {
    new SectionDescriptor( "General", false, false, null ),
    new SectionDescriptor( "Items", false, true, "Count" ),
    new SectionDescriptor( "Extra." ),
  };

  /**
   * Longer than MAX_LINE_LTH, so it is written over more than one line and joined again on
   * reading.
   */
  private static final String LONG = "a value long enough to be continued on the next line, "
                                   + "since lines hold at most seventy-six characters";

  private static String write( ExchangeFile xfile ) throws Exception
    {
    StringWriter sw = new StringWriter();
    BufferedWriter out = new BufferedWriter( sw );
    xfile.write( out );
    // Without the flush the BufferedWriter can hold back part of the text.
    out.flush();
    return sw.toString();
    }

  private static ExchangeFile read( String text ) throws Exception
    {
    // read needs the same type "TEST"; a signature with another type is refused.
    ExchangeFile xfile = new ExchangeFile( "test.xf", "TEST", FORMAT );
    xfile.read( new BufferedReader( new StringReader( text )));
    return xfile;
    }

  @Test
  public void writtenFileReadsBackTheSame() throws Exception
    {
    ExchangeFile xfile = new ExchangeFile( "test.xf", "TEST", FORMAT );
    Date stamp = new Date( 1700000000000L );
    xfile.getSignature().setTimestamp( stamp );
    xfile.getSignature().setVersion( 3 );

    ExchangeFileSection general = ExchangeFile.makeSection( xfile, "General", null );
    general.appendRecord( "Name", "plain" );
    // An '=' in the key and a tab and backslash in the value must be escaped on writing and
    // restored on reading.
    general.appendRecord( "Key=With=Equals", new String[] { "tab\there \\ back" });
    general.appendRecord( "Padded", new String[] { "  spaced  " });
    general.appendRecord( "Long", new String[] { LONG });
    // Replaces the existing Name record, which then comes last in the section order.
    general.putRecord( "Name", "replaced" );
    xfile.putSection( general );

    ExchangeFileSection items = ExchangeFile.makeSection( xfile, "Items", new String[] { "sku", "label" });
    items.appendRecord( "1", new String[] { "a,1", "Apple" });
    items.appendRecord( "2", Arrays.asList( "b2", "\"quoted\"" ));
    xfile.putSection( items );

    ExchangeFileSection extra = ExchangeFile.makeSection( xfile, "Extra.one", null );
    extra.appendRecord( "x", "y" );
    xfile.putSection( extra );

    String text = write( xfile );
    // The signature line starts with "#+" and gives the timestamp, the file type and the version,
    // ending in CRLF.
    assertTrue( text, text.startsWith( "#+2023/11/14 22:13:20 TEST 3\r\n" ));
    for (String line : text.split( "\r\n" ))
      {
      assertTrue( line, line.length() <= ExchangeFile.MAX_LINE_LTH );
      }

    ExchangeFile again = read( text );
    assertEquals( stamp, again.getSignature().getTimestamp() );
    assertEquals( 3, again.getSignature().getVersion() );
    ExchangeFileSection g = again.getSection( "General" );
    // Record lookup by name ignores case.
    assertEquals( "replaced", g.getRecord( "name" ).getField( 0 ));
    assertEquals( "tab\there \\ back", g.getRecord( "Key=With=Equals" ).getField( 0 ));
    assertEquals( "  spaced  ", g.getRecord( "Padded" ).getField( 0 ));
    assertEquals( LONG, g.getRecord( "Long" ).getField( 0 ));
    assertEquals( Arrays.asList( "Key=With=Equals", "Padded", "Long", "Name" ),
                  Arrays.asList( g.getRecord( 0 ).getName(), g.getRecord( 1 ).getName(), g.getRecord( 2 ).getName(), g.getRecord( 3 ).getName() ));

    ExchangeFileSection i = again.getSection( "Items" );
    assertEquals( "Count", i.getCountName() );
    assertEquals( 1, i.getFieldIndex( "LABEL" ));
    assertEquals( Arrays.asList( "a,1", "Apple" ), i.getRecord( "1" ).getFields() );
    assertEquals( Arrays.asList( "b2", "\"quoted\"" ), i.getRecord( "2" ).getFields() );
    assertEquals( "y", again.getSections( "Extra.", true ).get( 0 ).getRecord( "x" ).getField( 0 ));
    // Writing the read file again gives identical text, so nothing is lost or reordered.
    assertEquals( text, write( again ));

    again.removeSections( "Extra.", true );
    assertNull( again.getSection( "Extra.one" ));
    }

  @Test
  public void recordsAreMadeByTheFactory() throws Exception
    {
    ExchangeFile xfile = new ExchangeFile( "test.xf", "TEST", FORMAT );
    ExchangeFileSection items = ExchangeFile.makeSection( xfile, "Items", new String[] { "sku", "label" });
    // Unquoted fields are trimmed, and quotes keep a comma inside a field.
    assertEquals( Arrays.asList( "a", "b, c" ), ExchangeFileFactories.makeRecord( items, "1", " a , \"b, c\" " ).getFields() );
    // Rejected in turn: three fields, one field, one quoted field, an unclosed quote and text
    // after a closing quote.
    for (String bad : new String[] { "a,b,c", "a", "\"q\"", "a,\"open", "\"q\" x, y" })
      {
      try
        {
        ExchangeFileFactories.makeRecord( items, "1", bad );
        fail( bad );
        }
      catch (ExchangeFileException expected)
        {
        // expected
        }
      }
    try
      {
      ExchangeFile.makeSection( xfile, "Unknown", null );
      fail();
      }
    catch (ExchangeFileException expected)
      {
      // expected
      }
    }

  @Test
  public void badFilesAreReported() throws Exception
    {
    // In order: empty text, no signature, wrong type, a bad timestamp, a non-numeric version, an
    // unknown section, Count=2 with one record, an Items section with nothing in it and a record
    // line without '='.
    String[] bad = {
      "",
      "no signature\r\n",
      "#+2023/11/14 22:13:20 OTHER 0\r\n",
      "#+yesterday 22:13:20 TEST 0\r\n",
      "#+2023/11/14 22:13:20 TEST x\r\n",
      "#+2023/11/14 22:13:20 TEST 0\r\n[Unknown]\r\n",
      "#+2023/11/14 22:13:20 TEST 0\r\n[Items]\r\nFields=a\r\nCount=2\r\n1=x\r\n",
      "#+2023/11/14 22:13:20 TEST 0\r\n[Items]\r\n",
      "#+2023/11/14 22:13:20 TEST 0\r\n[General]\r\nno delimiter\r\n",
    };
    for (String text : bad)
      {
      try
        {
        read( text );
        fail( text );
        }
      catch (ExchangeFileException expected)
        {
        // expected
        }
      }
    /* A section that ends the file, or has no records, is read as an empty section. */
    ExchangeFile empty = read( "#+2023/11/14 22:13:20 TEST 0\r\n[Extra.two]\r\n\r\n[Extra.one]\r\n" );
    assertEquals( 0, empty.getSection( "Extra.one" ).getRecordCount() );
    assertEquals( 0, empty.getSection( "Extra.two" ).getRecordCount() );
    }
  }

package com.dorlera.util.log;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 An output stream that buffers the written data as text and sends it to a
 logger when flushed at the end of a line.
*/
public final class LogOutputStream extends OutputStream
{
    /** Where text is logged. */
    private final Logger logger;

    /** The text written since it was last logged. */
    private final StringBuilder lineBuffer = new StringBuilder();

    /** The level at which this class writes. */
    private final Level logLevel;


    /**
     @param aLogger  Used as a sink.
     @param aLevel   The level at which text is logged.
    */
    public LogOutputStream(final Logger aLogger, final Level aLevel)
    {
        logger = aLogger;
        logLevel = aLevel;
    }


    /**
     Buffers a single byte as a character.

     @param aByte  The byte to buffer.
     @see  #lineBuffer
     @see  #flush()
    */
    @Override
    public synchronized void write(final int aByte)
        throws IOException
    {
        // Each byte becomes the char with the same value, from 0 to 255, with no charset decoding,
        // unlike the array forms.
        lineBuffer.append(Character.toString((char)aByte));
    }


    /**
     Converts a byte array into its string value, using the platform default
     charset, and buffers the output.

     @param buf The data.
    */
    @Override
    public synchronized void write(final byte[] buf)
    {
        lineBuffer.append(new String(buf));
    }


    /**
     Converts a section of a byte array into its string value using the
     respective {@link String} constructor, and buffers the output.

     @param buf The data.
     @param offset The start offset in the data.
     @param len The number of bytes to write.
    */
    @Override
    public synchronized void write(final byte[] buf, final int offset, final int len)
    {
        lineBuffer.append(new String(buf, offset, len));
    }


    /**
     If the buffered text ends with a line terminator, logs it, trimmed,
     and clears the buffer; otherwise keeps it buffered.
    */
    @Override
    public synchronized void flush()
    {
        if (lineBuffer.length() > 0)
        {
            final char c = lineBuffer.charAt(lineBuffer.length() - 1);

            // Only text ending in a terminator is logged. A partial line stays buffered until a
            // later flush ends with one.
            if ((c == '\n') || (c == '\r'))
            {
                // One message per flush: "a\nb\n" logs "a\nb". trim() removes the trailing
                // terminator, and a lone "\n" logs an empty message.
                logger.log(logLevel, lineBuffer.toString().trim());
                lineBuffer.setLength(0);
            }
        }
    }
}

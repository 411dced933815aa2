package com.dorlera.util.log;

import com.dorlera.util.Date;
import com.dorlera.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 A variant of {@link org.apache.log4j.FileAppender} which rolls its output on both date and
 file size thresholds.

 <p>This has the following constraints:</p>

   <ul>
       <li>text-only logging;</li>
       <li>no compression;</li>
       <li>does not remove older files;</li>
       <li>does not perform FTP uploading.</li>
   </ul>

 <p>As with the {@link HealingFileAppender super-class}, the log file is
 reopened after write failures, see {@link #setHealing(boolean)}.</p>

 <h4>Configuration Properties</h4>

 <p>The following properties are accepted in a standard Log4J configuration
 file, with the corresponding set methods on the appender.</p>

   <ul>
       <li>Directory</li>
       <li>FileNameDateFormat</li>
       <li>Healing</li>
       <li><em>Layout.*</em> - where <i>*</i> is any of the properties known by
           the {@link PatternLayout} set methods.</li>
       <li>MaxFileSize</li>
       <li>Prefix</li>
       <li>RollOnDateEnabled</li>
   </ul>
*/
public final class DatedRollingFileAppender extends HealingFileAppender
{
    /** The maximum count, based on the mask used to format the count. */
    public static final int MAX_COUNT = 999;

    /** The minimum count. */
    public static final int MIN_COUNT = 0;

    /** The filename extension used for log files. */
    public static final String LOG_EXT = "log";

    /** The format mask used to convert an integer into its string form. */
    private static final String COUNT_MASK = "000";

    /** The layout pattern. */
    private static final String PATTERN = "%d{yyyy-MM-dd HH.mm.ss.SSS}:%-5.5p:%m%n";

    /** A leader whose width equals that of a pattern corresponding to the {@link #PATTERN}. */
    private static final String LEADER = "                              ";

    /** Source of the identifiers given to the instances. */
    private static final AtomicInteger nextID = new AtomicInteger(1);

    /** The appender's identifier, unique within this JVM. */
    private final int id = nextID.getAndIncrement();

    /** The current file number. */
    private int count;

    /** The SimpleDateFormat-compliant pattern for the date part of the filename. */
    private String dateFormat;

    /** The directory used for log output files. */
    private String directory;

    /** The fixed prefix for the filename. */
    private String prefix;

    /** Whether rolling-over on the date-part filename change is enabled. */
    private boolean rollOnDateEnabled = true;

    /** The maximum file size. */
    private long maxFileSize;

    /** The next time when a roll-over should take place. */
    private Date rollTime;


    /**
     Creates an instance without setting any properties.
    */
    public DatedRollingFileAppender()
    {
        // Assigning the layout here satisfies requiresLayout() when no Layout is configured; a
        // configured Layout.* replaces it.
        layout = makeLayout();
    }


    /**
     Creates an instance, and activates its options.

     @param dir     The directory used for log output files.
     @param prefix  The prefix for the filename.
    */
    public DatedRollingFileAppender(final String dir, final String prefix)
    {
        this();

        directory = dir;
        this.prefix = prefix;

        // Opens the file at once, so this constructor yields a working appender with no further
        // configuration.
        activateOptions();
    }


    /** {@inheritDoc} */
    @Override public synchronized void activateOptions()
    {
        // Captured before the default prefix is set, so the warning below still fires and can name
        // the generated prefix.
        final boolean noPrefix = (null == getPrefix());

        if (noPrefix)
        {
            // The per-instance id keeps anonymous appenders sharing a directory apart, for example
            // "Anonymous_3".
            setPrefix("Anonymous_" + id);
        }

        // Harmless and can aid introspection
        if (null == getName())
        {
            // Done before the warning so that logLogPrefix() shows a name rather than "null".
            setName(getPrefix());
        }

        if (noPrefix)
        {
            LogLog.warn(logLogPrefix() + "No prefix set.");
        }

        if (null == directory)
        {
            // Falls back to "." when the user.dir property is absent.
            directory = System.getProperty("user.dir", ".");
        }

        if (StringUtil.isEmpty(dateFormat))
        {
            dateFormat = "yyyyMMdd";
        }

        // Passing true scans the directory so that a restart continues the latest numbered file
        // instead of truncating file 000.
        setFile(targetFile(true));

        // Let the super-class open the file that was just set.
        super.activateOptions();
    }


    /**
     Exposed to ensure uniformity with framework classes.

     @return  {@link #LEADER}
    */
    public static String getAlignmentPrefix()
    {
        return LEADER;
    }


    /**
     Before writing the event, rolls the file over if the roll time has
     passed; after writing it, rolls the file over if it has grown beyond
     the maximum file size.

     @param  event  The event to write.

     @see  #isRollOnDateEnabled
     @see  #isRollOnSizeEnabled
     @see  #rollOver
    */
    @Override
    protected synchronized void subAppend(final LoggingEvent event)
    {
        // The date check runs before the write so the event goes into the new day's file. The size
        // check runs after it, so a file can exceed the maximum by one event.
        rollOnDate();

        super.subAppend(event);

        rollOnSize();
    }


    /**
     @return  A new layout using {@link #PATTERN}.
    */
    public static PatternLayout makeLayout()
    {
        return new PatternLayout(PATTERN);
    }


    /**
     @return  The maximum file size; zero if roll-over on size is disabled.
    */
    public synchronized long getMaxFileSize()
    {
        return maxFileSize;
    }


    /**
     Entirely for symmetry with its set method.

     @return  The directory used for log output files.
     @see  #setDirectory
    */
    public synchronized String getDirectory()
    {
        return directory;
    }


    public synchronized String getFileNameDateFormat()
    {
        return dateFormat;
    }


    /**
     Entirely for symmetry with its set method.

     @return  The fixed prefix for the filename.
     @see  #setPrefix
    */
    public synchronized String getPrefix()
    {
        return prefix;
    }


    /**
     Whether the file is to be rolled over on size.

     @return  True only if the maximum file size is greater than zero.
    */
    public synchronized boolean isRollOnSizeEnabled()
    {
        return (maxFileSize > 0L);
    }


    /**
     Whether the file is to be rolled over when the date-part of the
     filename changes (and the next-roll time has passed).  Defaults to true.

     @return  True if roll-over on date is enabled.
     */
    public synchronized boolean isRollOnDateEnabled()
    {
        return rollOnDateEnabled;
    }


    /**
     @return  A standard prefix for log messages during activateOptions and subAppend.
    */
    private String logLogPrefix()
    {
        return getClass().getName() + "(" + getName() + "): ";
    }


    @Override
    public boolean requiresLayout()
    {
        return true;
    }


    private void rollOnDate()
    {
        if (isRollOnDateEnabled() && Date.now().after(rollTime))
        {
            // One below MIN_COUNT so that targetFile's increment gives 000. No directory scan is
            // made, and rollOver truncates any existing file of that name.
            count = MIN_COUNT - 1;
            rollOver(targetFile(false));
        }
    }


    private void rollOnSize()
    {
        // Once count reaches MAX_COUNT, size roll-over stops and that file keeps growing until the
        // next date roll-over resets count. The cast holds because setQWForFiles always installs a
        // CountingQuietWriter.
        if ((MAX_COUNT > count) && (maxFileSize > 0L) && (((CountingQuietWriter)qw).getCount() > maxFileSize))
        {
            rollOver(targetFile(false));
        }
    }


    private void rollOver(final String fileName)
    {
        try
        {
            // Append is false, so the new file starts empty and its byte count starts at zero.
            setFile(fileName, false, getBufferedIO(), getBufferSize());
        }
        catch (final IOException ex)
        {
            // GENERIC_FAILURE is not a code the healing handler traps, so a failed roll-over does
            // not trigger a reopen.
            getErrorHandler().error(getClass().getName() + "(" + getName() + "): Rollover failed.", ex, ErrorCode.GENERIC_FAILURE, null);
        }
    }


    /**
     Entirely for symmetry with its getter.

     @param aDirectory  The directory used for log output files.
     @see  #getDirectory
    */
    public synchronized void setDirectory(final String aDirectory)
    {
        directory = aDirectory;
    }


    /**
     The count of written bytes is set to the file's length if
     <var>append</var> is true, otherwise it starts at zero.

     @param fileName     The name of the new file.
     @param append       Determines whether or not the output is to be
                         appended onto the existing file (if any) or else
                         that file is to be truncated.
     @param bufferedIO   Determines whether or not to use buffered writes.
     @param bufferSize   The maximum amount of buffering if
                         <var>bufferedIO</var> is true.
     @throws  IOException  If the file could not be opened.
     @see  #setQWForFiles
    */
    @Override
    public synchronized void setFile(final String fileName, final boolean append, final boolean bufferedIO, final int bufferSize)
        throws IOException
    {
        // The super-class installs the writer through setQWForFiles, so qw is a
        // CountingQuietWriter by the time it is cast below.
        super.setFile(fileName, append, bufferedIO, bufferSize);

        // Count the content already in the file.
        if (append)
        {
            ((CountingQuietWriter)qw).setCount(new File(fileName).length());
        }
    }


    public synchronized void setFileNameDateFormat(final String fileNameDateFormatPattern)
    {
        dateFormat = fileNameDateFormatPattern;
    }


    /**
     Sets the maximum file size; negative values are treated as zero, which
     disables roll-over on size.

     @param value  The new maximum file size in bytes.
    */
    public synchronized void setMaxFileSize(final long value)
    {
        maxFileSize = Math.max(value, 0L);
    }


    /**
     Sets {@link #maxFileSize} using the given size descriptor, as parsed by
     {@link OptionConverter#toFileSize(String, long)}; an unparseable
     descriptor results in zero.

     @param s  The new maximum file size in textual form.
    */
    public synchronized void setMaxFileSize(final String s)
    {
        // Accepts the KB, MB and GB suffixes, for example "10MB" gives 10485760. Null or
        // unparseable text gives 0, which disables roll-over on size.
        maxFileSize = OptionConverter.toFileSize(s, 0L);
    }


    /**
     Entirely for symmetry with its getter.

     @param aPrefix  The fixed prefix for the filename.
     @see  #getPrefix
    */
    public synchronized void setPrefix(final String aPrefix)
    {
        prefix = aPrefix;
    }


    /** {@inheritDoc} */
    protected void setQWForFiles(final Writer writer)
    {
        // Both rollOnSize and setFile cast qw to CountingQuietWriter, so the writer must have this
        // type.
        qw = new CountingQuietWriter(writer, errorHandler);
    }


    /**
     Determines whether the file is to be rolled over when the filename's
     date-part changes.

     @param enable  True to enable roll-over based on the system date.  The
                    default value is true.
    */
    public synchronized void setRollOnDateEnabled(final boolean enable)
    {
        rollOnDateEnabled = enable;
    }


    /**
     Generates a filename from the prefix and the current date and, if
     roll-over on size is enabled, a serial number.  Also sets the next
     roll time if roll-over on date is enabled.

     @param initializeCount  True to derive the serial number from the files already in the directory.
     @return  A valid filename for the current time.
    */
    private String targetFile(final boolean initializeCount)
    {
        final Date now = Date.localTimeToDate(System.currentTimeMillis());
        final String stem = prefix + '-' + now.format(new SimpleDateFormat(dateFormat));
        String n = null;

        // The next roll-over is due at the start of the next day.
        if (isRollOnDateEnabled())
        {
            rollTime = new Date(now.tomorrow().toLocalTime(TimeZone.getDefault()).getTime());
        }

        if (isRollOnSizeEnabled())
        {
            try
            {
                if (initializeCount)
                {
                    final String[] candidates = new File(directory).list(new FilenameFilter()
                    {
                        // \Q...\E makes characters such as '.' in the prefix or date match
                        // literally. Only names of the form stem-NNN.log, with exactly three
                        // digits, match.
                        private final Matcher matcher =
                            Pattern.compile("\\Q" + stem + "\\E-[0-9]{" + COUNT_MASK.length() + "}\\Q." + LOG_EXT + "\\E")
                                   .matcher("");


                        public boolean accept(final File dir, final String name)
                        {
                            // Only regular files count, so a directory whose name fits the pattern
                            // is ignored.
                            return (matcher.reset(name).matches() && new File(dir, name).isFile());
                        }
                    });

                    // list() returns null for a missing or unreadable directory. The resulting
                    // exception lands in the catch below and gives the unnumbered name.
                    if (0 == candidates.length)
                    {
                        // One below MIN_COUNT so the increment below gives 000.
                        count = MIN_COUNT - 1;
                    }
                    else
                    {
                        // A reverse lexical sort puts the highest number first because the counts
                        // are zero-padded to a fixed width.
                        Arrays.sort(candidates, Collections.reverseOrder());

                        // Parsable since date-part separated by hyphens and
                        // numeric segment fixed width.
                        final String s = candidates[0];

                        // 1 if the latest file still has room, so that it is reused; otherwise 0.
                        final int offset = (new File(directory, s).length() < maxFileSize) ? 1 : 0;

                        // For "S-042.log" (length 9) the digits run from 9-3-1-3=2 to 9-3-1=5,
                        // giving 42. An offset of 1 makes count 41, so the increment reuses 042;
                        // an offset of 0 moves on to 043.
                        count = Integer.parseInt(s.substring(s.length() - COUNT_MASK.length() - 1 - LOG_EXT.length(), s.length() - LOG_EXT.length() - 1)) - offset;
                    }
                }

                // The cap keeps the number within three digits; with four, COUNT_MASK.substring
                // would throw.
                if (count < MAX_COUNT)
                {
                    ++count;
                }

                final String s = Integer.toString(count);

                // Pads to the mask width: count 7 gives "7", the mask remainder "00" is prepended,
                // and the result is "007".
                n = new File(directory, stem + '-' + COUNT_MASK.substring(s.length()) + s + '.' + LOG_EXT).getAbsolutePath();
            }
            catch (final Exception ex)
            {
                // Setting MAX_COUNT stops rollOnSize until a date roll-over resets count.
                count = MAX_COUNT;
                LogLog.warn(logLogPrefix() + "Cannot set numbered target file (" +
                    ex.getClass().getName() + ": " + ex.getMessage() + "). Roll-on-size temporarily disabled.");
            }
        }

        // The unnumbered name stem.log is used when roll-over on size is disabled or numbering
        // failed.
        return (null == n) ? new File(directory, stem + '.' + LOG_EXT).getAbsolutePath() : n;
    }
}

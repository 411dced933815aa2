/*
 * Tests the log4j extensions. DatedRollingFileAppender is checked for date-stamped names, size
 * rolling, the midnight roll time, continuing an existing file and configuration from properties.
 * HealingFileAppender must reopen a lost file, limiting retries to one per interval. Also covered
 * are the aligned rendering of LogMessage and throwables and the line buffering of
 * LogOutputStream. Appenders get events through doAppend directly, and the global log4j
 * configuration is reset after each test.
 */
package com.dorlera.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlera.util.FileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected texts use the same line separator the messages render with, so they hold on any
     * platform.
     */
    private static final String NL = LogMessage.NEWLINE;

    @After
    public void reset()
    {
        // Removes appenders added to shared loggers, such as the configured root logger and the
        // "stream" collector, so they do not carry over into later tests.
        LogManager.resetConfiguration();
    }

    private static String today()
    {
        return new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
    }

    private static LoggingEvent event(String message)
    {
        // Builds an INFO event with no throwable for appending directly, without going through a
        // logger.
        return new LoggingEvent(LoggingTest.class.getName(), Logger.getLogger("test"), Level.INFO, message, null);
    }

    @Test
    public void filesAreNamedByDateRolledOnSizeAndAtLocalMidnight() throws Exception
    {
        File dir = tmp.getRoot();
        DatedRollingFileAppender plain = new DatedRollingFileAppender(dir.getPath(), "plain");
        plain.doAppend(event("hello"));
        plain.close();
        // With no size limit the name is prefix, local date in yyyyMMdd form, and .log with no
        // sequence number.
        File log = new File(dir, "plain-" + today() + ".log");
        assertTrue(FileUtil.readTextFromFile(log).endsWith(":INFO :hello" + NL));

        // rollTime is private, so it is read by reflection to check when the appender will roll.
        Field rollTime = DatedRollingFileAppender.class.getDeclaredField("rollTime");
        rollTime.setAccessible(true);
        // Next midnight in the system zone: tomorrow's start of day converted to epoch
        // milliseconds.
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(midnight, ((java.util.Date) rollTime.get(plain)).getTime());

        // Configured through setters the way a log4j configuration would do it, then activated
        // before the first append.
        DatedRollingFileAppender sized = new DatedRollingFileAppender();
        sized.setDirectory(dir.getPath());
        sized.setPrefix("sized");
        sized.setMaxFileSize("100");
        sized.setLayout(new PatternLayout("%m%n"));
        sized.activateOptions();
        for (int i = 0; i < 5; ++i)
        {
            // Each line is about 38 bytes with its newline, so the first file passes 100 bytes
            // after three lines (about 114) and rolls; the last two go to the second file.
            sized.doAppend(event("message number " + i + " is forty characters."));
        }
        sized.close();
        String stem = "sized-" + today() + "-";
        String[] names = dir.list();
        Arrays.sort(names);
        // The sorted listing holds exactly three files, so no empty third file is opened after the
        // last roll.
        assertEquals(Arrays.asList("plain-" + today() + ".log", stem + "000.log", stem + "001.log"), Arrays.asList(names));
        // Over 100 bytes shows the size is checked after a write, not before it.
        assertTrue(new File(dir, stem + "000.log").length() > 100);

        /* A new appender continues the latest file while it has room. */
        DatedRollingFileAppender again = new DatedRollingFileAppender();
        again.setDirectory(dir.getPath());
        again.setPrefix("sized");
        again.setMaxFileSize(1000L);
        again.activateOptions();
        // File 001 holds only the last two lines, well under 1000 bytes, so the new appender
        // reopens it instead of starting 002.
        assertEquals(new File(dir, stem + "001.log").getAbsolutePath(), again.getFile());
        again.close();
    }

    @Test
    public void configuredLayoutIsUsed() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("log4j.rootLogger", "INFO, D");
        p.setProperty("log4j.appender.D", DatedRollingFileAppender.class.getName());
        // log4j maps these property names onto the setters setDirectory and setPrefix.
        p.setProperty("log4j.appender.D.Directory", tmp.getRoot().getPath());
        p.setProperty("log4j.appender.D.Prefix", "configured");
        p.setProperty("log4j.appender.D.layout", PatternLayout.class.getName());
        p.setProperty("log4j.appender.D.layout.ConversionPattern", "[%p] %m%n");
        PropertyConfigurator.configure(p);
        Logger.getLogger("configured").info("hello");
        // Shutting down closes the appender, so its output is on disk before the file is read.
        LogManager.shutdown();
        // The whole file is the configured pattern's output, so the appender's default layout was
        // replaced.
        assertEquals("[INFO] hello" + NL, FileUtil.readTextFromFile(new File(tmp.getRoot(), "configured-" + today() + ".log")));
    }

    @Test
    public void healingAppenderReopensItsFile() throws Exception
    {
        File file = new File(tmp.getRoot(), "healing.log");
        // The subclass reuses activateOptions to close the writer beneath the appender, which
        // stands in for a lost file.
        HealingFileAppender appender = new HealingFileAppender(new PatternLayout("%m%n"), file.getPath(), true)
        {
            @Override
            public void activateOptions()
            {
                // detaches the file: closes the writer under the appender
                FileUtil.closeQuietly(qw);
            }
        };
        appender.doAppend(event("before"));
        appender.activateOptions();
        // The write finds the closed writer, reopens the file in append mode and keeps the first
        // line.
        appender.doAppend(event("after"));
        appender.close();
        assertEquals("before" + NL + "after" + NL, FileUtil.readTextFromFile(file));
    }

    @Test
    public void failedReopenIsTriedAgainAfterTheInterval() throws Exception
    {
        final File file = new File(tmp.getRoot(), "healing.log");
        final boolean[] unavailable = {false};
        HealingFileAppender appender = new HealingFileAppender(new PatternLayout("%m%n"), file.getPath(), true)
        {
            @Override
            public void activateOptions()
            {
                // detaches the file: closes the writer under the appender
                FileUtil.closeQuietly(qw);
            }

            // Redirects the open to a path below the log file, which is a plain file, so the open
            // fails while the flag is set.
            @Override
            public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws java.io.IOException
            {
                // while the file system is unavailable, the file cannot be opened
                super.setFile(unavailable[0] ? new File(file, "x").getPath() : fileName, append, bufferedIO, bufferSize);
            }
        };
        appender.doAppend(event("before"));
        appender.activateOptions();
        unavailable[0] = true;
        // The reopen fails, the message is dropped and the time of the try is kept in tLastTry.
        appender.doAppend(event("lost"));
        unavailable[0] = false;
        Field lastTry = HealingFileAppender.class.getDeclaredField("tLastTry");
        lastTry.setAccessible(true);
        // Moves the last try back by one full interval so the next append may retry at once, with
        // no sleep.
        lastTry.setLong(appender, lastTry.getLong(appender) - HealingFileAppender.HEALING_RETRY_INTERVAL);
        appender.doAppend(event("after"));
        appender.close();
        assertEquals("before" + NL + "after" + NL, FileUtil.readTextFromFile(file));
    }

    @Test
    public void failedRetryWaitsForTheInterval() throws Exception
    {
        final List<String> reopened = new ArrayList<String>();
        // Opening /dev/full works but every write to it fails, so each append sees a write error.
        HealingFileAppender appender = new HealingFileAppender(new PatternLayout("%m%n"), "/dev/full", true, true)
        {
            @Override
            public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws java.io.IOException
            {
                reopened.add(fileName);
                super.setFile(fileName, append, bufferedIO, bufferSize);
            }
        };
        // Drops the open done while the appender was built, so only reopen attempts are counted.
        reopened.clear();
        for (int i = 0; i < 3; ++i)
        {
            appender.doAppend(event("lost " + i));
        }
        appender.close();
        // One reopen for three failing appends: after a failed retry, appends within the interval
        // do not try again.
        assertEquals(Arrays.asList("/dev/full"), reopened);
    }

    @Test
    public void messagesAreRenderedAligned() throws Exception
    {
        String leader = DatedRollingFileAppender.getAlignmentPrefix();
        LogMessage items = new LogMessage("Failed.", null, Arrays.asList("one", 2));
        // Each extra item goes on its own line after the alignment leader; the Integer is rendered
        // through its toString.
        assertEquals("Failed." + NL + leader + "one" + NL + leader + "2", new LogMessageRenderer().doRender(items));
        assertEquals("one 2", items.otherItemsToString());
        // A plain String is rendered unchanged.
        assertEquals("plain", new LogMessageRenderer().doRender("plain"));

        Exception cause = new IllegalStateException("inner");
        String rendered = new LogMessageRenderer().doRender(new LogMessage("Outer.", new RuntimeException("outer", cause)));
        // The throwable follows the message on the same line, and the trace lines after it start
        // with the leader and a dashed Method label.
        assertTrue(rendered.startsWith("Outer. java.lang.RuntimeException: outer" + NL + leader + "Method ------ "));
        // A cause is set off by a blank line and an aligned "...caused by" header.
        assertTrue(rendered.contains(NL + NL + leader + "...caused by java.lang.IllegalStateException: inner"));
        assertEquals(new ThrowableRenderer().doRender(cause), ThrowableRenderer.render(cause, leader));

        LogMessage full = new LogMessage("ID7", 42, "run", "Described.", new StackTraceElement[] {new StackTraceElement("C", "run", "C.java", 3)}, Arrays.asList("x"));
        // Labels are padded with dashes to one width, every line ends with the separator and the
        // trace element prints as class.method(file:line).
        assertEquals("ID ---------- ID7" + NL + "Event Code -- 42" + NL + "Method ------ run" + NL + "Description - Described." + NL
            + "Items ------- x" + NL + "Trace ------- C.run(C.java:3)" + NL, full.toString());
        // The line number comes from the first trace element.
        assertEquals(Integer.valueOf(3), full.getLineNumber());
    }

    @Test
    public void outputStreamLogsWholeLines() throws Exception
    {
        final List<String> logged = new ArrayList<String>();
        Logger logger = Logger.getLogger("stream");
        // Records level and message only; requiresLayout returning false lets the appender run
        // without a layout.
        logger.addAppender(new AppenderSkeleton()
        {
            @Override
            protected void append(LoggingEvent e)
            {
                logged.add(e.getLevel() + " " + e.getMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
        LogOutputStream out = new LogOutputStream(logger, Level.WARN);
        out.write("partial".getBytes());
        out.flush();
        // Flushing does not log text that has no newline yet.
        assertTrue(logged.isEmpty());
        // All eight bytes are written; the buffered text is joined with them and trailing spaces
        // are trimmed, which gives "partial line".
        out.write(" line  \n".getBytes(), 0, 8);
        out.flush();
        // Single bytes go through write(int) and are buffered the same way until the newline.
        out.write('x');
        out.write('\n');
        out.flush();
        assertEquals(Arrays.asList("WARN partial line", "WARN x"), logged);
    }
}

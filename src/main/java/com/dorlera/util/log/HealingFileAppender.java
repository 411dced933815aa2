package com.dorlera.util.log;

import com.dorlera.util.Date;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.LoggingEvent;

/**
 A variant of {@link FileAppender} which, after a write or flush failure,
 reopens the log file and writes the current event again.  Such attempts
 are made at most once every {@link #HEALING_RETRY_INTERVAL}.

 @see  ErrorHandler
*/
public class HealingFileAppender extends FileAppender
{
    /**
     The minimum interval in milliseconds between attempts to reopen the log file.
     */
    public static final long HEALING_RETRY_INTERVAL = TimeUnit.SECONDS.toMillis(30L);


    /**
     Wraps the error handler and records write and flush failures.
    */
    private final Handler handler = new Handler(errorHandler);

    /** The healing flag. */
    private boolean heal = true;

    /** The time of the last attempt to reopen the file. */
    private long tLastTry = Date.ticks() - HEALING_RETRY_INTERVAL - 1L;

    /** Whether the last attempt to reopen the file failed and left no writer. */
    private boolean reopenFailed;


    /**
     Creates an instance without opening a file.
    */
    public HealingFileAppender()
    {
        super();
        // The handler field is initialised after super() returns, so it wraps FileAppender's
        // default handler. Installing it here makes every later writer report through the wrapper.
        errorHandler = handler;
    }


    /**
     @see  FileAppender#FileAppender(Layout, String, boolean)
    */
    public HealingFileAppender(final Layout aLayout, final String filename, final boolean healing)
        throws IOException
    {
        // Has the side-effect of opening the file.
        super(aLayout, filename, true);
        errorHandler = handler;
        // The super constructor opened the file with the default handler, so the existing writer
        // is re-pointed at the wrapper.
        qw.setErrorHandler(handler);
        heal = healing;
    }


    /**
     @see  FileAppender#FileAppender(Layout, String, boolean)
    */
    public HealingFileAppender(final Layout aLayout, final String filename, final boolean healing, final boolean append)
        throws IOException
    {
        super(aLayout, filename, append);
        errorHandler = handler;
        qw.setErrorHandler(handler);
        heal = healing;
    }


    /**
     @see  FileAppender#FileAppender(Layout, String, boolean, boolean, int)
    */
    public HealingFileAppender(final Layout aLayout, final String filename, final boolean healing, final boolean append, final boolean bufferedIO, final int bufferSize)
        throws IOException
    {
        super(aLayout, filename, append, bufferedIO, bufferSize);
        errorHandler = handler;
        qw.setErrorHandler(handler);
        heal = healing;
    }


    /**
     The default for the healing flag is true.

     @return  The healing flag.
     @see  #setHealing
    */
    public synchronized boolean isHealing()
    {
        return heal;
    }


    /**
     Sets the handler to which this appender's internal error handler
     forwards all errors.

     @param anErrorHandler  The error handler to use inside this handler.
    */
    public synchronized void setErrorHandler(final ErrorHandler anErrorHandler)
    {
        if (null == anErrorHandler)
        {
            // A null handler is ignored and the current target is kept.
            LogLog.warn("You have tried to set a null error-handler.");
        }
        else
        {
            // Only the wrapped target changes. errorHandler stays the wrapper, so write and flush
            // failures are still trapped.
            handler.setTarget(anErrorHandler);
        }
    }


    /**
     Sets the healing flag.

     @param healing  The new healing flag value.
     @see  #isHealing
    */
    public synchronized void setHealing(final boolean healing)
    {
        heal = healing;
    }


    /**
     Writes the event and, if healing is enabled and the write failed,
     reopens the file and writes the event again.

     @param aLoggingEvent  Identical to that of {@link FileAppender#subAppend}.
    */
    @Override
    protected void subAppend(final LoggingEvent aLoggingEvent)
    {
        synchronized (this)
        {
            // qw is null after a failed reopen; writing is skipped and the reopen below is tried
            // instead.
            if (qw != null)
            {
                super.subAppend(aLoggingEvent);
            }

            // No writer is left when an earlier attempt failed to reopen the file.
            if (heal && (qw == null || handler.errorTrapped()))
            {
                // errorTrapped() clears the flag as it reads it, so each failure prompts one
                // reopen check.
                final long t = Date.ticks();

                // Attempts are at least HEALING_RETRY_INTERVAL apart. Events that fail in between
                // are not written again.
                if ((t - tLastTry) >= HEALING_RETRY_INTERVAL)
                {
                    // Saved because a failed setFile clears the name; it is restored in the catch.
                    final String file = getFile();
                    try
                    {
                        // Reopen the same file in append mode.
                        setFile(file, true, getBufferedIO(), getBufferSize());
                        super.subAppend(aLoggingEvent);
                        // A trapped failure during the second write counts as a failed reopen.
                        if (handler.errorTrapped())
                        {
                            throw new IOException("Write failed again.");
                        }
                        // After a success the clock is set back so that the next failure retries
                        // at once.
                        tLastTry = t - HEALING_RETRY_INTERVAL - 1L;
                        LogLog.warn("Recovered detached log file.");
                    }
                    catch (final IOException ex)
                    {
                        LogLog.warn("Attempt to recover from logging error failed.", ex);
                        // After a failure, the next attempt waits a full interval.
                        tLastTry = t;
                        // setFile forgets the name when it fails: keep it for the next attempt.
                        fileName = file;
                    }
                    // Records whether no writer is left, which checkEntryConditions uses to keep
                    // letting events through.
                    reopenFailed = qw == null;
                }
            }
        }
    }


    /**
     Lets events through to {@link #subAppend} when healing may reopen the file
     that a failed attempt left closed.
    */
    @Override
    protected boolean checkEntryConditions()
    {
        // The super-class rejects events while qw is null, so without this the file could never be
        // reopened. A closed appender stays closed.
        return (heal && reopenFailed && !closed) || super.checkEntryConditions();
    }


    /**
     Wraps an existing handler and traps only expected errors that could be due
     to file-system unavailability.
    */
    private static final class Handler implements ErrorHandler
    {
        private boolean errorTrapped;
        private ErrorHandler target;


        Handler(final ErrorHandler wrappedErrorHandler)
        {
            target = wrappedErrorHandler;
        }


        public void activateOptions()
        {
            target.activateOptions(); 
        }


        /**
         * This overload carries no error code and never sets the flag.
         */
        public void error(final String message)
        {
            target.error(message);
        }


        public void error(final String message, final Exception ex, final int errorCode)
        {
            // The flag is set before forwarding, so it is recorded even if the target throws.
            trapError(errorCode);
            target.error(message, ex, errorCode);
        }


        public void error(final String message, final Exception ex, final int errorCode, final LoggingEvent loggingEvent)
        {
            trapError(errorCode);
            target.error(message, ex, errorCode, loggingEvent);
        }


        /**
         * Read-and-clear: a second call returns false until another failure is trapped.
         */
        boolean errorTrapped()
        {
            final boolean result = errorTrapped;
            errorTrapped = false;
            return result;
        }


        public ErrorHandler getTarget()
        {
            return target; 
        }


        public void setAppender(final Appender appender)
        {
            target.setAppender(appender); 
        }


        public void setBackupAppender(final Appender appender)
        {
            target.setBackupAppender(appender);
        }


        public void setLogger(final Logger logger)
        {
            target.setLogger(logger); 
        }


        public void setTarget(final ErrorHandler anErrorHandler)
        {
            target = anErrorHandler;
        }


        private void trapError(final int errorCode)
        {
            switch (errorCode)
            {
                case ErrorCode.WRITE_FAILURE    : 
                // Both codes set the flag. Every other code passes through without setting it.
                case ErrorCode.FLUSH_FAILURE    : errorTrapped = true;
            }
        }
    }
}

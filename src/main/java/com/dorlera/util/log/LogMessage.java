package com.dorlera.util.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 A message to be logged.
 The fields are "sealed" at construction.<ul>

   <li><var>id</var>: an identifier for the message; nullable</li>
   <li><var>eventCode</var>: a numeric event code</li>
   <li><var>methodName</var>: includes method name if available from
       a stack trace element</li>
   <li><var>description</var>: the message text</li>
   <li>as many further items as desired</li>

 </ul>

 <p>{@link #toString()} produces a list of fields followed
 by one item per line:</p>

 <pre>
 ID ---------- <var>id</var>
 Event Code -- <var>eventCode</var>
 Method ------ <var>methodName</var>
 Description - <var>description</var>
 Items ------- <var>item</var>
               <var>item</var>
 Trace ------- <var>element</var>
               <var>element</var>
 </pre>
*/
public class LogMessage
{
    /** The platform line separator, defaulting to CRLF. */
    public static final String NEWLINE = System.getProperty("line.separator", "\r\n");


    private final String description;
    private final int eventCode;
    private final String id;
    private final List<Object> items = new ArrayList<Object>();
    private final String methodName;

    /**
     Note: the throwable is not included in the output of {@link #toString()}.
    */
    private final Throwable throwable;

    /**
     Included in the output of {@link #toString()} and {@link #otherItemsToString()}.
    */
    private final StackTraceElement[] trace;


    /**
     @param aDescription  The message text.
     @param aThrowable    May be null.
    */
    public LogMessage(final String aDescription, final Throwable aThrowable)
    {
        // With a throwable, the method name and trace come from its stack trace.
        this(null, 0, aDescription, aThrowable, null);
    }


    /**
     @param aDescription  The message text.
     @param aThrowable    May be null.
     @param otherItems    Each item is placed in a separate line and prefixed by a
                          {@link #NEWLINE new line} prefix; may be null.
    */
    public LogMessage(final String aDescription, final Throwable aThrowable, final Collection<?> otherItems)
    {
        this(null, 0, aDescription, aThrowable, otherItems);
    }


    /**
     * The throwable is always null here, so toRendererOutput prints the given trace and method
     * instead.
     */
    public LogMessage(
                        final String identifier,
                        final int theEventCode,
                        final String aMethodName,
                        final String aDescription,
                        final StackTraceElement[] aTrace,
                        final Collection<?> otherItems)
    {
        id = identifier;
        eventCode = theEventCode;
        methodName = aMethodName;
        description = aDescription;
        trace = aTrace;
        throwable = null;

        if (null != otherItems)
        {
            // Elements are copied into this message's own list, so later changes to the caller's
            // collection have no effect.
            items.addAll(otherItems);
        }
    }


    /**
     @param identifier   Optional; sets the <var>id</var> field.
     @param aThrowable   May be null.
     @param otherItems   A collection that includes any items not included in the <var>description</var> phrase.
    */
    private LogMessage(final String identifier, final int theEventCode, final String aDescription, final Throwable aThrowable, final Collection<?> otherItems)
    {
        id = identifier;
        eventCode = theEventCode;
        description = aDescription;
        throwable = aThrowable;

        if (null == aThrowable)
        {
            trace = null;
            methodName = null;
        }
        else
        {
            trace = aThrowable.getStackTrace();
            // An empty stack trace gives "" rather than null.
            methodName = (trace.length > 0) ? trace[0].getMethodName() : "";
        }

        if (null != otherItems)
        {
            items.addAll(otherItems);
        }
    }


    /** @return  This log statement's description. */
    public String getDescription()
    {
        return description;
    }


    /** @return  The event-code. */
    public int getEventCode()
    {
        return eventCode;
    }


    /**
     @return  Any prescribed unique identifier.
    */
    public String getID()
    {
        return id;
    }


    /**
     @return  The line number associated with this logging instance, if a
              {@link #trace StackTraceElement} is available.
    */
    public Integer getLineNumber()
    {
        // Negative line numbers mean the line is unknown or the method is native; both give null.
        return ((null == trace) || (0 == trace.length) || (trace[0].getLineNumber() < 0))
                ? null
                : trace[0].getLineNumber();
    }


    /**
     @return   Name of the method that invoked this logging instance, if a
               {@link #trace StackTraceElement} is available.
    */
    public String getMethodName()
    {
        return methodName;
    }


    /**
     Renders the items separated by spaces, followed by the stack trace,
     if any, with its elements separated by <code>'|'</code>.

     @return  The items formatted for a logging statement.
    */
    public String otherItemsToString()
    {
        final StringBuilder s = new StringBuilder();

        for (final Object item : items)
        {
            if (s.length() > 0)
            {
                s.append(' ');
            }

            // A null item is rendered as "null".
            s.append(item);
        }

        if ((null != trace) && (trace.length > 0))
        {
            if (s.length() > 0)
            {
                s.append(' ');
            }

            s.append("Stack trace=");

            final int limit = trace.length;

            for (int i = 0;  i < limit;  ++i)
            {
                if (i > 0)
                {
                    s.append('|');
                }

                s.append(trace[i]);
            }
        }

        return s.toString();
    }


    /**
     Renders the description followed by the items, the throwable or the
     stack trace, each on its own line starting with <var>prefix</var>.

     @param prefix  The prefix for each followup line.
     @return  The instance, formatted for output by {@link LogMessageRenderer}.
    */
    public String toRendererOutput(final String prefix)
    {
        final StringBuilder s = new StringBuilder();

        s.append(description);

        // Continuation lines start with the prefix, so they line up under the message text of the
        // log header.
        final String p = NEWLINE + prefix;

        for (final Object o : items)
        {
            s.append(p).append(o);
        }

        if (null != throwable)
        {
            // Without items, the throwable follows the description on the same line.
            s.append((items.isEmpty()) ? " " : p);

            // The throwable's causes and stack traces are rendered by ThrowableRenderer with the
            // same prefix.
            s.append(ThrowableRenderer.render(throwable, prefix));
        }
        else if ((null != trace) && (trace.length > 0))
        {
            // A null method name skips the Method line but still prints the trace lines.
            if (null != methodName)
            {
                s.append(p).append("Method ------ ").append(methodName).append(p).append("Stack trace--");
            }

            for (final StackTraceElement ste : trace)
            {
                s.append(p).append(ste);
            }
        }

        return s.toString();
    }


    /**
     @return   A multi-line version of this instance.
    */
    @Override
    public String toString()
    {
        final StringBuilder s = new StringBuilder();

        // Null fields print as empty, so every label line is always present.
        s.append("ID ---------- ").append((null == id) ? "" : id).append(NEWLINE);
        s.append("Event Code -- ").append(eventCode).append(NEWLINE);
        s.append("Method ------ ").append((null == methodName) ? "" : methodName).append(NEWLINE);
        s.append("Description - ").append((null == description) ? "" : description).append(NEWLINE);

        if (!items.isEmpty())
        {
            // "Description - " has the same width as "ID ---------- ".
            final String leader = "              ";
            boolean first = true;

            for (final Object item : items)
            {
                if (first)
                {
                    s.append("Items ------- ");
                    first = false;
                }
                else
                {
                    s.append(leader);
                }

                s.append(item).append(NEWLINE);
            }
        }

        if ((null != trace) && (trace.length > 0))
        {
            boolean first = true;

            for (final StackTraceElement t : trace)
            {
                if (first)
                {
                    s.append("Trace ------- ");
                    first = false;
                }
                else
                {
                    // Same width as "Trace ------- ", so trace elements line up.
                    s.append("              ");
                }

                s.append(t).append(NEWLINE);
            }
        }

        return s.toString();
    }
}

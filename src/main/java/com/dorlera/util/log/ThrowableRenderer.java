package com.dorlera.util.log;

import com.dorlera.util.StringUtil;

import org.apache.log4j.or.ObjectRenderer;

/**
 Renders throwables, including their causes, aligned with the output of
 {@link DatedRollingFileAppender}.

 @see  LogMessage#toRendererOutput(String)
*/
public class ThrowableRenderer implements ObjectRenderer
{
    /**
     @param o  Generally a <var>Throwable</var>.
     @see  ObjectRenderer#doRender
    */
    public String doRender(final Object o)
    {
        // Non-throwables are rendered without the alignment prefix.
        return (o instanceof Throwable)
                ? render((Throwable)o, DatedRollingFileAppender.getAlignmentPrefix())
                : StringUtil.asString(o);
    }


    /**
     Renders the throwable followed by each of its causes in turn, each in
     the same manner.

     @param parentThrowable  The throwable to render.
     @param prefix           The prefix value for any followup lines.
     @return  The rendered text.

     @throws IllegalArgumentException  If any argument is null.
    */
    static String render(final Throwable parentThrowable, final String prefix)
    {
        if (null == parentThrowable)
        {
            // Both arguments are checked before any output is built.
            throw new IllegalArgumentException("NULL: parentThrowable");
        }

        if (null == prefix)
        {
            throw new IllegalArgumentException("NULL: prefix");
        }

        final StringBuilder rendered = new StringBuilder();
        Throwable t = parentThrowable;

        while (null != t)
        {
            // Identity comparison, so only the first iteration is treated as the parent.
            final boolean isParent = (t == parentThrowable);

            if (!isParent)
            {
                // Each cause is preceded by a blank line and starts at the prefix column.
                rendered.append(LogMessage.NEWLINE).append(LogMessage.NEWLINE).append(prefix);
            }

            final StackTraceElement[] trace = t.getStackTrace();

            // Uses the constructor that takes a trace, so each throwable prints its own method
            // line and stack trace. A null message is printed as "null".
            rendered.append(
                new LogMessage(
                                null,
                                0,
                                (trace.length > 0) ? trace[0].getMethodName() : null,
                                String.format("%s%s: %s",
                                                (isParent ? "" : "...caused by "),
                                                t.getClass().getName(),
                                                t.getMessage()),
                                trace,
                                null)
                .toRendererOutput(prefix));

            // Continues until a throwable has no cause.
            t = t.getCause();
        }

        return rendered.toString();
    }
}

package com.dorlera.util.log;

import org.apache.log4j.or.ObjectRenderer;

/**
 Renders {@link LogMessage} instances aligned with the output of
 {@link DatedRollingFileAppender}.

 @see  LogMessage#toRendererOutput(String)
*/
public class LogMessageRenderer implements ObjectRenderer
{
    /**
     @param o  The object to render.
     @return  {@link LogMessage#toRendererOutput(String)} or {@link Object#toString}
    */
    public String doRender(final Object o)
    {
        // The appender's leader is used as the prefix, so continuation lines align with the
        // message column of its pattern.
        return (o instanceof LogMessage)
                ? ((LogMessage)o).toRendererOutput(DatedRollingFileAppender.getAlignmentPrefix())
                : o.toString();
    }
}

package com.welvolin.util.deltamerge.core;

import com.welvolin.util.deltamerge.DeltaMergeLib;

/**
 * Console tracing controlled by the DeltaMergeLib flags, which are read on every call.
 */
public class TraceUtil
{
    /**
     * Print a trace message to the console if tracing is enabled
     * @param pMessage
     */
    public final static void logTrace(final String pMessage)
    {
        if (DeltaMergeLib.TRACE_TO_CONSOLE)
        {
            System.out.println(pMessage);
        }
    }

    /**
     * True if use of the logTrace method will result in the message being traced
     * @return boolean true if trace will result in something being displayed on the console
     */
    public final static boolean isTraceEnabled()
    {
        return DeltaMergeLib.TRACE_TO_CONSOLE;
    }

    /**
     * True if extra-detailed trace is enabled
     * @return boolean true if fine trace will result in something being displayed on the console
     */
    public final static boolean isFineTraceEnabled()
    {
        // Independent of TRACE_TO_CONSOLE; fine messages still go through logTrace, so they print
        // only when both flags are on.
        return DeltaMergeLib.FINE_TRACE_TO_CONSOLE;
    }
}

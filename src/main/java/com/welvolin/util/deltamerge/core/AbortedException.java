/*
 * Signals that a delta merge or apply run was stopped on request: DeltaMergeThread throws it once
 * terminated, and Delta.apply throws it between commands or chunks.
 */
package com.welvolin.util.deltamerge.core;

import com.welvolin.util.deltamerge.DeltaMergeLibException;

/**
 * Thrown when a long-running DeltaMerge task has been terminated.
 */
public class AbortedException extends DeltaMergeLibException
{
    private static final long serialVersionUID = 1L;

    public AbortedException()
    {
        super();
    }

    public AbortedException(String pString)
    {
        super(pString);
    }

    public AbortedException(String pString, Throwable pThrowable)
    {
        super(pString, pThrowable);
    }
}

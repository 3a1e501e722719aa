/*
 * Checked exception raised by the merge library and its driver, carrying a message and optionally
 * a cause.
 */
package com.welvolin.util.deltamerge;

public class DeltaMergeLibException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DeltaMergeLibException()
    {
        super();
    }

    public DeltaMergeLibException(String pString)
    {
        super(pString);
    }

    public DeltaMergeLibException(String pString, Throwable pThrowable)
    {
        super(pString, pThrowable);
    }
}

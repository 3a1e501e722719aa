/*
 * Reports on a command array: a text summary, a dump to a stream, and a data size; for
 * ChainedCommandArray the size is 4 plus each chain's dataSize.
 */
package com.welvolin.util.deltamerge.core.commands;

import java.io.PrintStream;

public interface CommandArrayStats
{
    public abstract String toString();
    public abstract void dump(PrintStream s);
    public abstract long dataSize();
}

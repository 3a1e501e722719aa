/*
 * Carries the result of appending a command to a chain. The status says whether the chain took the
 * command itself, must be kept with a new chain added after it, or must be swapped for a new
 * chain.
 */
package com.welvolin.util.deltamerge.core.commands;

import com.welvolin.util.deltamerge.core.chains.CommandChain;

public class AppendStatus
{
    /**
     * ChainedCommandArray ignores spawned on ABSORBED, appends it on RETAIN and overwrites its
     * last chain with it on REPLACE.
     */
    public static enum Status {ABSORBED, RETAIN, REPLACE}
    public final Status status;
    /**
     * The chain the caller should add or substitute.
     */
    public final CommandChain spawned;
    
    public AppendStatus(Status status, CommandChain spawned)
    {
        this.status = status;
        this.spawned = spawned;
    }
}

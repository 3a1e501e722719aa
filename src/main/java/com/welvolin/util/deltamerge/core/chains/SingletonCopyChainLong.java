/*
 * Holds a single copy command on top of SingletonChainLong. Appending and rebuilding the command
 * are delegated to SingletonCopyCommon, so merge behaviour matches the other copy singletons.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

public class SingletonCopyChainLong extends SingletonChainLong implements SingletonCopyChain
{
    public SingletonCopyChainLong(CopyDeltaCommand copy)
    {
        super(copy);
    }

    public AppendStatus append(DeltaCommand command)
    {
        return SingletonCopyCommon.append(this, command);
    }

    public CopyDeltaCommand last()
    {
        return SingletonCopyCommon.last(this);
    }

    public String toString()
    {
        return "C "  + super.toString();
    }
    
    /**
     * A constant that is independent of the copy length; it is larger than the Int and Mixed copy
     * singletons.
     */
    public long dataSize()
    {
        return 17;
    }
}

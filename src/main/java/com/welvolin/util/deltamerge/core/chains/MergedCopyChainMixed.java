/*
 * Copy chain with int source and length and a long destination, merging contiguous copies into one
 * command through MergedCopyCommon like the other copy forms.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

import java.util.Iterator;

public class MergedCopyChainMixed extends MergedChainMixed implements MergedCopyChain
{

    public MergedCopyChainMixed(CopyDeltaCommand firstCopy)
    {
        super(firstCopy);
    }


    public AppendStatus append(DeltaCommand command)
    {
        return MergedCopyCommon.append(this, command);
    }


    public CopyDeltaCommand closest(long offset)
    {
        return MergedCopyCommon.closest(this, offset);
    }


    public Iterator<DeltaCommand> iterator()
    {
        // One rebuilt command per iteration, so absorbed copies are never seen separately.
        return new SingletonChainIterator(last());
    }


    public CopyDeltaCommand last()
    {
        return MergedCopyCommon.last(this);
    }


    public long length()
    {
        return this.length;
    }


    public int size()
    {
        // Always one, because the whole merged run is a single command.
        return 1;
    }


    public long start()
    {
        return this.destinationOffset;
    }

    @Override
    public String toString()
    {
        return "C " + super.toString();
    }


    public long dataSize()
    {
        // Constant 5, same as the int form.
        return 5;
    }

}

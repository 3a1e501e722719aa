/*
 * Merged chain storing offsets and length as long, chosen when the length or source offset does
 * not fit below Integer.MAX_VALUE.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

public abstract class MergedChainLong implements MergedChain
{

    protected final long sourceOffset;

    protected final long destinationOffset;

    protected long length;


    public MergedChainLong(DeltaCommand linkedCommand)
    {
        this.sourceOffset = linkedCommand.getSourceOffset();
        this.destinationOffset = linkedCommand.getDestinationOffset();
        this.length = linkedCommand.getLength();
    }

    @Override
    public String toString()
    {
        return "M [s:" + sourceOffset + "] [d:" + destinationOffset + "] [l:" + length + "]";
    }


    public long getSourceOffset()
    {
        return this.sourceOffset;
    }


    public long getDestinationOffset()
    {
        return this.destinationOffset;
    }


    public long getLength()
    {
        return this.length;
    }


    /**
     * Unlike the int and mixed forms, this always accepts the new length and returns true, so
     * merges into it never fall back to a new chain.
     */
    public boolean setLength(long length)
    {
        this.length = length;
        return true;
    }

}

/*
 * Merged chain storing source offset, destination offset and length as int, used when the factory
 * finds all three fit.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

public abstract class MergedChainInt implements MergedChain
{

    protected final int sourceOffset;

    protected final int destinationOffset;

    protected int length;


    /**
     * These casts are lossless only because the factory checks each value is below
     * Integer.MAX_VALUE first.
     */
    public MergedChainInt(DeltaCommand linkedCommand)
    {
        this.sourceOffset = (int) linkedCommand.getSourceOffset();

        this.destinationOffset = (int) linkedCommand.getDestinationOffset();

        this.length = (int) linkedCommand.getLength();
    }

    @Override
    public String toString()
    {
        return "m [s:" + sourceOffset + "] [d:" + destinationOffset + "] [l:" + length + "]";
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
     * Refuses lengths over Integer.MAX_VALUE and leaves the stored length unchanged, so a merge
     * that would overflow is kept as a separate command.
     */
    public boolean setLength(long length)
    {
        if (length > Integer.MAX_VALUE)
        {
            return false;
        }
        this.length = (int) length;
        return true;
    }

}

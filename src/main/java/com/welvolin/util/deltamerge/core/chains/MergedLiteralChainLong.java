/*
 * Literal chain with long offsets and length, used when a literal's length or source offset
 * reaches Integer.MAX_VALUE; merge and lookup work is delegated to MergedLiteralCommon and the
 * first literal's delta file name is kept.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;

import java.util.Iterator;

public class MergedLiteralChainLong extends MergedChainLong implements MergedLiteralChain
{

    private final String fileName;


    public MergedLiteralChainLong(LiteralDeltaCommand firstLiteral)
    {
        super(firstLiteral);
        // The file name is fixed at construction from the first literal.
        this.fileName = firstLiteral.getDeltaFileName();
    }


    public AppendStatus append(DeltaCommand command)
    {
        return MergedLiteralCommon.append(this, command);
    }


    public LiteralDeltaCommand closest(long offset)
    {
        return MergedLiteralCommon.closest(this, offset);
    }


    public LiteralDeltaCommand last()
    {
        return MergedLiteralCommon.last(this);
    }


    public long length()
    {
        return this.length;
    }


    public int size()
    {
        return MergedLiteralCommon.size(this);
    }


    public long start()
    {
        return this.destinationOffset;
    }


    public Iterator<DeltaCommand> iterator()
    {
        return new ChainIterator();
    }

    /**
     * Passes this outer chain to the shared iterator so it walks this chain's commands.
     */
    private class ChainIterator extends MergedLiteralCommon.ChainIterator
    {

        public ChainIterator()
        {
            super(MergedLiteralChainLong.this);
        }

    }

    @Override
    public String toString()
    {
        return "L " + super.toString() + " [f:" + fileName + "]";
    }


    public String getFileName()
    {
        return fileName;
    }


    public long dataSize()
    {
        // Constant 9 plus the length, so length 1000 gives 1009, four more than the int form.
        return 9 + this.length();
    }

}

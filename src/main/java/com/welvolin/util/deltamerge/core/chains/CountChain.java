/*
 * Base for a chain of count equal-sized commands, fixing the source offset, destination offset and
 * block size from the first command. The count starts at 1 and subclasses grow it; the inner
 * iterator walks indices from 0 up to count, with subclasses building each command in next().
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

import java.util.Iterator;

public abstract class CountChain
{

    protected final long sourceOffset;

    protected final long destinationOffset;

    protected final long blockSize;

    protected int count;


    public CountChain(DeltaCommand firstCommand)
    {
        this.sourceOffset = firstCommand.getSourceOffset();

        this.destinationOffset = firstCommand.getDestinationOffset();

        this.blockSize = firstCommand.getLength();

        this.count = 1;
    }

    protected abstract class ChainIterator implements Iterator<DeltaCommand>
    {

        protected int next = 0;


        public boolean hasNext()
        {
            return this.next < count;
        }


        public abstract DeltaCommand next();


        public void remove()
        {
            throw new UnsupportedOperationException("remove is not supported by the: " + this.getClass().getCanonicalName());
        }

    }


    /**
     * Total span is blocks times block size, computed in long: 3 blocks of 4096 give 12288.
     */
    public long length()
    {
        return count * blockSize;
    }


    public int size()
    {
        return this.count;
    }


    public long start()
    {
        return this.destinationOffset;
    }

    @Override
    public String toString()
    {
        return "C [s:" + sourceOffset + "] [d:" + destinationOffset + "] [b:" + blockSize + "] [c:" + count + "]";
    }
}

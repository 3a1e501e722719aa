/*
 * Base for chains of equal-sized commands that all read the same source offset and write to
 * consecutive destinations. The inherited destinationOffset, count and blockSize fix the covered
 * range. Subclasses only build one member per destination through createCommand, and closest, last
 * and the iterator compute those destinations by multiplication.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

import java.util.Iterator;

public abstract class RepeatedChain extends CountChain {

    public RepeatedChain(final DeltaCommand firstCommand) {
        super(firstCommand);
    }

    /**
     * Only the destination is passed because source offset and block size are the same for every
     * member.
     */
    protected abstract DeltaCommand createCommand(long destination);

    public DeltaCommand closest(final long offset) {
        final long nextDestination = destinationOffset + (count*blockSize);
        
        if (destinationOffset > offset) {
            return null;
        } 
        
        if (nextDestination <= offset) {
            return null;
        }

        // Example: start 1000, blockSize 16 and count 3 cover destinations 1000 to 1047; offset
        // 1040 gives skipCount 2 and a member at 1032.
        final long jump = (offset - destinationOffset);
        final long skipCount = (jump / blockSize);
        final long closestDestination = destinationOffset + (skipCount*blockSize);
        return createCommand(closestDestination);
    }

    public DeltaCommand last() {
        final long lastDestination = destinationOffset + (blockSize*(count - 1));
        return createCommand(lastDestination);
    }

    private class RepeatedChainIterator extends ChainIterator {
        @Override
        public DeltaCommand next() {
            // next is the iterator's index of the member to return.
            final long nextDestination = destinationOffset + (next*blockSize);
            ++next;
            return createCommand(nextDestination);
        }
    }

    public Iterator<DeltaCommand> iterator() {
        return new RepeatedChainIterator();
    }

    @Override
    public String toString() {
        return "R" + super.toString();
    }
}

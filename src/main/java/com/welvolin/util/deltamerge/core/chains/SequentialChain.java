/*
 * Base for chains of equal-sized commands whose destinations are contiguous while each source
 * offset steps forward by blockSize plus SEQUENTIAL_SOURCE_GAP. Member k sits at destination
 * destinationOffset + k*blockSize and source sourceOffset + k*(blockSize + SEQUENTIAL_SOURCE_GAP).
 * closest, last and the iterator all use these two formulas and pass the results to createCommand.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

import java.util.Iterator;

public abstract class SequentialChain extends CountChain {

    /**
     * Source bytes left between the end of one member and the start of the next.
     */
    public static final long SEQUENTIAL_SOURCE_GAP = 3;

    public SequentialChain(DeltaCommand firstCommand) {
        super(firstCommand);
    }

    protected abstract DeltaCommand createCommand(long source, long destination);

    public DeltaCommand closest(final long offset) {
        final long nextDestination = destinationOffset + (count*blockSize);
        if (destinationOffset > offset) {
            return null;
        } 
        
        if (nextDestination <= offset) {
            return null;
        }

        // Example: source 200, destination 0, blockSize 10 and count 3 cover destinations 0 to 29.
        // Offset 25 gives skipCount 2, so destination 20 and source 200 + 2*13 = 226.
        final long jump = (offset - destinationOffset);
        final long skipCount = (jump / blockSize);
        final long closestDestination = destinationOffset + (skipCount*blockSize);
        final long closestSource = sourceOffset + (skipCount*(blockSize + SEQUENTIAL_SOURCE_GAP));
        return createCommand(closestSource, closestDestination);
    }

    public DeltaCommand last() {
        final long lastDestination = destinationOffset + ((count - 1)*blockSize);
        final long lastSource = sourceOffset + ((count - 1)*(blockSize + SEQUENTIAL_SOURCE_GAP));
        return createCommand(lastSource, lastDestination);
    }

    private class SequentialChainIterator extends ChainIterator {
        @Override
        public DeltaCommand next() {
            // next is the index of the member being built; both offsets scale with it.
            final long nextDestination = destinationOffset + (next*blockSize);
            final long nextSource = sourceOffset + (next*(blockSize + SEQUENTIAL_SOURCE_GAP));
            ++next;
            return createCommand(nextSource, nextDestination);
        }
    }

    public Iterator<DeltaCommand> iterator() {
        return new SequentialChainIterator();
    }

    @Override
    public String toString() {
        return "Q" + super.toString();
    }
}

/*
 * A repeated chain of copy commands. Every member copies blockSize bytes from the same source
 * offset, and the members write back to back at destinationOffset, destinationOffset + blockSize,
 * and so on. append grows the chain by one member when a copy fits that pattern. createCommand
 * rebuilds members on demand for the lookups inherited from RepeatedChain.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.AppendStatus.Status;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.RuntimeCommandException;

public class RepeatedCopyChain extends RepeatedChain implements CommandChain {
    public RepeatedCopyChain(final CopyDeltaCommand firstCopy) {
        super(firstCopy);
    }

    /**
     * Tries to append a command into the chain and returns the {@link AppendStatus}
     */
    @Override
    public AppendStatus append(final DeltaCommand command) {
        assert (command != null);

        if (command instanceof LiteralDeltaCommand) {
            // A literal never joins a copy chain; it comes back with RETAIN, wrapped in a new
            // singleton chain.
            return new AppendStatus(Status.RETAIN, SingletonChainFactory.create((LiteralDeltaCommand)command));
        } else if (command instanceof CopyDeltaCommand) {
            return appendCopy((CopyDeltaCommand)command);
        } else {
            throw new RuntimeCommandException("Unsupported delta command type: " + command.getClass());
        }
    }

    private AppendStatus appendCopy(final CopyDeltaCommand l) {
        // The count guard stops the counter before it passes Integer.MAX_VALUE. A copy qualifies
        // only with the chain's block size, the same source offset and a destination right after
        // the last member. Example: start 0, blockSize 8, count 2 and source 50 absorb copy(8, 50,
        // 16), and count becomes 3.
        if ((count < Integer.MAX_VALUE) && (l.getLength() == blockSize) && (l.getSourceOffset() == sourceOffset)) {
            final long nextDestination = destinationOffset + (count*blockSize);

            if (l.getDestinationOffset() == nextDestination) {
                ++count;
                return new AppendStatus(Status.ABSORBED, null);
            }
        }

        return new AppendStatus(Status.RETAIN, SingletonChainFactory.create(l));
    }

    @Override
    protected DeltaCommand createCommand(final long destination) {
        return new CopyDeltaCommand(blockSize, sourceOffset, destination);
    }

    @Override
    public String toString() {
        return "C" + super.toString();
    }

    @Override
    public long dataSize() {
        // A fixed value, independent of count.
        return 13;
    }
}

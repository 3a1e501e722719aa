/*
 * A sequential chain of literal commands from one delta file, all of blockSize length, with
 * contiguous destinations and sources spaced blockSize + SEQUENTIAL_SOURCE_GAP apart. The file
 * name comes from the first literal. A literal joins only if it names the same file and lands
 * exactly on the next predicted source and destination. Otherwise it, like any copy, comes back as
 * RETAIN in a new singleton chain.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.AppendStatus.Status;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.RuntimeCommandException;

public class SequentialLiteralChain extends SequentialChain implements CommandChain {
    /**
     * Shared by every member; checked in appendLiteral and reused by createCommand.
     */
    private final String fileName;

    public SequentialLiteralChain(final LiteralDeltaCommand firstLiteral) {
        super(firstLiteral);
        fileName = firstLiteral.getDeltaFileName();
    }

    /**
     * Tries to append a command into the chain and returns the {@link AppendStatus}
     */
    @Override
    public AppendStatus append(final DeltaCommand command) {
        assert (command != null);

        if (command instanceof CopyDeltaCommand) {
            return new AppendStatus(Status.RETAIN, SingletonChainFactory.create((CopyDeltaCommand)command));
        } else if (command instanceof LiteralDeltaCommand) {
            return appendLiteral((LiteralDeltaCommand)command);
        } else {
            throw new RuntimeCommandException("Unsupported delta command type: " + command.getClass());
        }
    }

    private AppendStatus appendLiteral(final LiteralDeltaCommand l) {
        // Example with source 0, destination 100, blockSize 5 and count 1: the next literal must
        // be 5 long, from the same file, at destination 105 and source 8.
        if ((count < Integer.MAX_VALUE) && fileName.equals(l.getDeltaFileName()) && (l.getLength() == blockSize)) {
            final long nextDestination = destinationOffset + (count*blockSize);
            final long nextSource = sourceOffset + (count*(blockSize + SEQUENTIAL_SOURCE_GAP));

            if ((l.getDestinationOffset() == nextDestination) && (l.getSourceOffset() == nextSource)) {
                ++count;
                return new AppendStatus(Status.ABSORBED, null);
            }
        }

        return new AppendStatus(Status.RETAIN, SingletonChainFactory.create(l));
    }

    @Override
    protected LiteralDeltaCommand createCommand(final long source, final long destination) {
        return new LiteralDeltaCommand(fileName, blockSize, source, destination);
    }

    @Override
    public String toString() {
        return "L" + super.toString() + " [f:" + fileName + "]";
    }

    @Override
    public long dataSize() {
        // Grows with length(), unlike the repeated literal chain, which adds blockSize once; here
        // the members' source ranges do not overlap.
        return 13 + length();
    }
}

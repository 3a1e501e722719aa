/*
 * A repeated chain of literal commands from one delta file. Each member takes blockSize bytes at
 * the same source offset, and the members fill consecutive destinations. The file name is taken
 * from the first literal, and later literals must match it to be absorbed. Copies are never
 * absorbed; they and non-matching literals come back as RETAIN in a new singleton chain.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.AppendStatus.Status;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.RuntimeCommandException;

public class RepeatedLiteralChain extends RepeatedChain implements CommandChain {
    /**
     * Delta file of the first literal, used both to match appended literals and to rebuild members
     * in createCommand.
     */
    private final String fileName;

    public RepeatedLiteralChain(final LiteralDeltaCommand firstLiteral) {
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
            return new AppendStatus(Status.RETAIN, SingletonChainFactory.create((CopyDeltaCommand) command));
        } else if (command instanceof LiteralDeltaCommand) {
            return appendLiteral((LiteralDeltaCommand) command);
        } else {
            throw new RuntimeCommandException("Unsupported delta command type: " + command.getClass());
        }
    }

    private AppendStatus appendLiteral(final LiteralDeltaCommand l) {
        // Apart from the file name, the rules match the copy chain: same length and source offset,
        // a destination at the current end, and count below Integer.MAX_VALUE. Example: start 200,
        // blockSize 4 and count 5 expect the next literal at destination 220.
        if ((count < Integer.MAX_VALUE) && l.getDeltaFileName().equals(fileName) && (l.getLength() == blockSize) && (l.getSourceOffset() == sourceOffset)) {
            final long nextDestination = destinationOffset + (count * blockSize);

            if (l.getDestinationOffset() == nextDestination) {
                ++count;
                return new AppendStatus(Status.ABSORBED, null);
            }
        }

        return new AppendStatus(Status.RETAIN, SingletonChainFactory.create(l));
    }

    @Override
    protected DeltaCommand createCommand(final long destination) {
        return new LiteralDeltaCommand(fileName, blockSize, sourceOffset, destination);
    }

    @Override
    public String toString() {
        return "L" + super.toString() + " [f:" + fileName + "]";
    }

    @Override
    public long dataSize() {
        // Adds blockSize once, whatever the count, since every member names the same file, source
        // offset and length.
        return 13 + blockSize;
    }
}

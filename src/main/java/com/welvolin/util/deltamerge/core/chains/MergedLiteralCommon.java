/*
 * Static helpers that give a MergedLiteralChain its chain behaviour. The chain is one contiguous
 * literal run from a single delta file, described by file name, source offset, destination offset
 * and length, and these methods present it as a sequence of LiteralDeltaCommand pieces of at most
 * MergedChain.LITERAL_BLOCK_SIZE each. append grows the run in place when a literal continues it
 * exactly. closest, last, size and ChainIterator all cut the run at the same block boundaries,
 * measured from its start, so the pieces they return line up with one another.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.AppendStatus.Status;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.RuntimeCommandException;

import java.util.Iterator;

public class MergedLiteralCommon {
    /**
     * Tries to append a command into the chain and returns the {@link AppendStatus}
     */
    public static AppendStatus append(final MergedLiteralChain literal, final DeltaCommand command) {
        assert (command != null);

        // A copy can never extend a literal run. It is reported as RETAIN with a fresh singleton
        // chain wrapping the copy, and the run is left unchanged.
        if (command instanceof CopyDeltaCommand) {
            return new AppendStatus(Status.RETAIN, SingletonChainFactory.create((CopyDeltaCommand)command));
        } else if (command instanceof LiteralDeltaCommand) {
            return appendLiteral(literal, (LiteralDeltaCommand)command);
        } else {
            // Only copy and literal commands are handled; any other DeltaCommand type fails with a
            // RuntimeCommandException.
            throw new RuntimeCommandException("Unsupported delta command type: " + command.getClass());
        }
    }

    /**
     * A literal extends the run only if it comes from the same delta file and starts exactly where
     * the run ends in both destination and source. Example: a run at source 40, destination 100,
     * length 10 accepts a literal at source 50, destination 110.
     */
    private static AppendStatus appendLiteral(final MergedLiteralChain literal, final LiteralDeltaCommand l) {
        // setLength is the last operand, so short-circuit evaluation calls it only after the file
        // and both offsets match. If it returns false, the literal is not absorbed and gets its
        // own singleton chain instead.
        if (literal.getFileName().equals(l.getDeltaFileName()) && 
                l.getDestinationOffset() == literal.getDestinationOffset() + literal.getLength() && 
                l.getSourceOffset() == literal.getSourceOffset() + literal.getLength() && 
                literal.setLength(literal.getLength() + l.getLength())) {
            // ABSORBED carries no new chain because the literal now lies inside this run.
            return new AppendStatus(Status.ABSORBED, null);
        } else {
            return new AppendStatus(Status.RETAIN, SingletonChainFactory.create(l));
        }
    }
    
    /**
     * Returns a {@link DeltaCommand} from the chain which is closest and on/before the offset. If null, the chain does not contain the result.
     */
    public static LiteralDeltaCommand closest(final MergedLiteralChain literal, final long offset) {
        // The run covers destinations from its start up to, but excluding, start plus length;
        // offsets outside that range give null.
        if (literal.getDestinationOffset() > offset) {
            return null;
        } 
        
        if (literal.getDestinationOffset() + literal.getLength() <= offset) {
            return null;
        }
        
        // Pieces start at whole multiples of the block size from the run's start. Example with a
        // block size of 4, destination 100, source 40, length 10 and offset 107: jump 7, skipCount
        // 1, skip 4, so the piece starts at source 44, destination 104.
        final long jump = (offset - literal.getDestinationOffset());
        assert (jump >= 0);
        assert (jump < literal.getLength());
        final long skipCount = jump / MergedChain.LITERAL_BLOCK_SIZE;
        final long skip = skipCount * MergedChain.LITERAL_BLOCK_SIZE;
        assert (skip < literal.getLength());
        final long source = literal.getSourceOffset() + skip;
        final long destination = literal.getDestinationOffset() + skip;
        
        // The last piece may be shorter. In the example, the remaining length 6 is capped to 4;
        // for offset 109, skip is 8 and the piece is 2 long.
        long block = literal.getLength() - skip;
        if (block > MergedChain.LITERAL_BLOCK_SIZE) {
            block = MergedChain.LITERAL_BLOCK_SIZE;
        }
        return new LiteralDeltaCommand(literal.getFileName(), block, source, destination);
    }

    public static LiteralDeltaCommand last(final MergedLiteralChain literal) {
        // A run exactly one block long is returned whole as its only piece.
        if (literal.getLength() == MergedChain.LITERAL_BLOCK_SIZE) {
            return new LiteralDeltaCommand(literal.getFileName(), MergedChain.LITERAL_BLOCK_SIZE, literal.getSourceOffset(), literal.getDestinationOffset());
        } else {
            // the last block is a full one when the length is an exact multiple of the block size
            final long skipCount = ((literal.getLength() - 1) / MergedChain.LITERAL_BLOCK_SIZE);
            // Subtracting one before dividing puts a length that is a block multiple on the start
            // of its last full block. With a block size of 4: length 10 gives skipCount 2, skip 8
            // and a 2-long piece; length 8 gives skipCount 1, skip 4 and a 4-long piece.
            final long skip = skipCount * MergedChain.LITERAL_BLOCK_SIZE;
            final long block = literal.getLength() - skip;
            final long source = literal.getSourceOffset() + skip;
            final long destination = literal.getDestinationOffset() + skip;
            return new LiteralDeltaCommand(literal.getFileName(), block, source, destination);
        }
    }

    public static int size(final MergedLiteralChain literal) {
        // Rounds the length up to whole blocks. Length 10 with a block size of 4 gives q 2 and r
        // 2, so 3, which matches the number of pieces ChainIterator yields.
        final long q = literal.getLength() / MergedChain.LITERAL_BLOCK_SIZE;
        final long r = literal.getLength() % MergedChain.LITERAL_BLOCK_SIZE;
        return (int)q + ((r > 0) ? 1 : 0);
    }

    /**
     * Walks the run piece by piece; pos counts the bytes already handed out, measured from the
     * run's start.
     */
    public static class ChainIterator implements Iterator<DeltaCommand> {
        private long pos = 0;
        private final MergedLiteralChain literal;

        public ChainIterator(final MergedLiteralChain literal) {
            this.literal = literal;
        }

        @Override
        public boolean hasNext() {
            // Iteration ends once pos reaches length; a run of length zero yields nothing.
            return pos < literal.getLength();
        }

        @Override
        public LiteralDeltaCommand next() {
            // While hasNext holds, pos sits on a block boundary, so this recomputes the current
            // piece's start exactly as closest does.
            final long skipCount = (pos / MergedChain.LITERAL_BLOCK_SIZE);
            final long skip = skipCount * MergedChain.LITERAL_BLOCK_SIZE;
            assert (skip < literal.getLength());
            final long source = literal.getSourceOffset() + skip;
            final long destination = literal.getDestinationOffset() + skip;
            long block = literal.getLength() - skip;
            
            if (block > MergedChain.LITERAL_BLOCK_SIZE) {
                block = MergedChain.LITERAL_BLOCK_SIZE;
            }
            
            final LiteralDeltaCommand l = new LiteralDeltaCommand(literal.getFileName(), block, source, destination);
            
            // Adding the piece length moves pos to the next block boundary, or to exactly length
            // after the short final piece, which ends iteration.
            pos += block;
            
            return l;
        }

        @Override
        public void remove() {
            // Pieces are computed on the fly from the run, so there is nothing stored to remove.
            throw new UnsupportedOperationException("remove is not supported by the: " + getClass().getCanonicalName());
        }
    }
}

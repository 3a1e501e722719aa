/*
 * A chain of a single command that keeps source offset and length as int but destination as long.
 * SingletonChainFactory picks it when length and source offset are below Integer.MAX_VALUE but
 * destination is not. Subclasses supply append and last, and closest and the iterator return the
 * command last builds.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

import java.util.Iterator;

public abstract class SingletonChainMixed implements SingletonChain {
    protected final int sourceOffset;
    protected final long destinationOffset;
    protected final int length;

    public SingletonChainMixed(final DeltaCommand cmd) {
        // For commands routed here by the factory, both values are below Integer.MAX_VALUE, so
        // these int casts keep them exactly.
        sourceOffset = (int)cmd.getSourceOffset();
        destinationOffset = cmd.getDestinationOffset();
        length = (int)cmd.getLength();
    }

    /**
     * Tries to append a command into the chain and returns the {@link AppendStatus}
     */
    @Override
    public abstract AppendStatus append(final DeltaCommand command);

    /**
     * Returns a {@link DeltaCommand} from the chain which is closest and on/before the offset. If null, the chain does not contain the result.
     */
    @Override
    public DeltaCommand closest(final long offset) {
        if (destinationOffset > offset) {
            return null;
        } 
        
        // The int length is promoted to long in this addition, so the end offset is computed in
        // long arithmetic.
        if ((destinationOffset + length) <= offset) {
            return null;
        }
        
        // The single command is returned whole, whatever offset inside it was asked for.
        return last();
    }

    @Override
    public Iterator<DeltaCommand> iterator() {
        return new SingletonChainIterator(last());
    }

    @Override
    public abstract DeltaCommand last();

    @Override
    public long length() {
        return length;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public long start() {
        return destinationOffset;
    }

    @Override
    public String toString() {
        // The 's.' prefix marks the mixed form in output.
        return "s.[s:" + sourceOffset + "] [d:" + destinationOffset + "] [l:" + length + "]";
    }

    @Override
    public long getDestinationOffset() {
        return destinationOffset;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public long getSourceOffset() {
        return sourceOffset;
    }
}

/*
 * Shared merge logic for all copy chain forms. append keeps extending one copy while each new copy
 * continues it in both source and destination, and otherwise hands back a new singleton chain for
 * the command; closest and last rebuild a copy command from the chain's current fields.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.RuntimeCommandException;

public class MergedCopyCommon
{

    public static AppendStatus append(MergedCopyChain copy, DeltaCommand command)
    {
        assert command != null;
        // A literal can never join a copy run, so it always starts its own chain.
        if (command instanceof LiteralDeltaCommand)
        {
            LiteralDeltaCommand literal = (LiteralDeltaCommand) command;
            return new AppendStatus(AppendStatus.Status.RETAIN, SingletonChainFactory.create(literal));
        }
        else if (command instanceof CopyDeltaCommand)
        {
            CopyDeltaCommand nextCopy = (CopyDeltaCommand) command;
            return appendCopy(copy, nextCopy);
        }
        else
        {
            throw new RuntimeCommandException("Unsupported delta command type: " + command.getClass());
        }
    }


    private static AppendStatus appendCopy(MergedCopyChain copy, CopyDeltaCommand command)
    {
        long nextSource = copy.getSourceOffset() + copy.getLength();
        long nextDestination = copy.getDestinationOffset() + copy.getLength();

        // Contiguity example: a chain with s=100, d=500, l=50 absorbs a copy at s=150, d=550 of
        // length 20, becoming l=70; a copy at s=160 is retained instead.
        if (command.getDestinationOffset() == nextDestination && command.getSourceOffset() == nextSource)
        {
            if (copy.setLength(copy.getLength() + command.getLength()))
            {
                return new AppendStatus(AppendStatus.Status.ABSORBED, null);
            }
            else
            {
                // The length would overflow this form's storage, so the copy starts its own chain.
                return new AppendStatus(AppendStatus.Status.RETAIN, SingletonChainFactory.create(command));
            }
        }
        else
        {
            return new AppendStatus(AppendStatus.Status.RETAIN, SingletonChainFactory.create(command));
        }
    }


    /**
     * Matches only offsets in the half-open range [d, d+l): with d=500 and l=70, offset 569
     * returns the command and 570 returns null.
     */
    public static CopyDeltaCommand closest(MergedCopyChain copy, long offset)
    {
        long nextDestination = copy.getDestinationOffset() + copy.getLength();

        if (copy.getDestinationOffset() > offset)
        {
            return null;
        }
        else if (nextDestination <= offset)
        {
            return null;
        }
        else
        {
            return last(copy);
        }
    }


    public static CopyDeltaCommand last(MergedCopyChain copy)
    {
        return new CopyDeltaCommand(copy.getLength(), copy.getSourceOffset(), copy.getDestinationOffset());
    }

}

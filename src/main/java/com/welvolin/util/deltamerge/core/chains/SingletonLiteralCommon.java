/*
 * Shared append logic for every single-literal chain. A copy always starts a new singleton. A
 * literal from the same delta file and contiguous in destination may become a merged, sequential
 * or repeated chain. Otherwise it starts its own singleton, and the returned AppendStatus tells
 * the caller which case applied.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.RuntimeCommandException;

public class SingletonLiteralCommon
{
    /**
     * Unknown command types throw. A copy yields RETAIN, so this literal chain stays and a copy
     * singleton follows it.
     */
    public static AppendStatus append(SingletonLiteralChain literal, DeltaCommand command)
    {
        if(command instanceof CopyDeltaCommand)
            return new AppendStatus(AppendStatus.Status.RETAIN, SingletonChainFactory.create((CopyDeltaCommand)command));
        else if (command instanceof LiteralDeltaCommand)
            return appendLiteral(literal, (LiteralDeltaCommand)command);
        else
            throw new RuntimeCommandException("Unsupported delta command type: " + command.getClass());
    }

    /**
     * The tests run in a different order from the copy version: merged is checked first, then, for
     * equal lengths only, sequential and then repeated.
     */
    private static AppendStatus appendLiteral(SingletonLiteralChain literal, LiteralDeltaCommand l)
    {
        CommandChain m = null;

        // Literals from different delta files are never combined, even if their offsets line up.
        if(literal.getFileName().equals(l.getDeltaFileName()))
        {
            long nextDestination = literal.getDestinationOffset() + literal.getLength();
            
            if(l.getDestinationOffset()  == nextDestination)
            {
                long nextSource = literal.getSourceOffset()+ literal.getLength();
                // With literal len 8, src 40, dst 0, a literal at dst 8 with src 48 merges,
                // whatever its length.
                if(l.getSourceOffset()== nextSource)
                {
                    m = MergedChainFactory.create(last(literal));
                }
                else if(l.getLength() == literal.getLength())
                {
                    // Equal length with the source one length plus the gap further on forms a
                    // sequential chain.
                    if(l.getSourceOffset() == nextSource + SequentialChain.SEQUENTIAL_SOURCE_GAP)
                    {
                        m = SequentialChainFactory.create(last(literal));
                    }
                    else if(l.getSourceOffset() == literal.getSourceOffset())
                    {
                        // Equal length re-reading the same source offset forms a repeated chain.
                        m = RepeatedChainFactory.create(last(literal));
                    }
                }
            }
        }
            
        if(m != null)
        {
            // The freshly built chain is expected to absorb the command that justified creating
            // it.
            AppendStatus s = m.append(l);
            assert s.status.equals(AppendStatus.Status.ABSORBED);
            return new AppendStatus(AppendStatus.Status.REPLACE, m);
        }
        else
            return new AppendStatus(AppendStatus.Status.RETAIN, SingletonChainFactory.create(l));
    }
    
    /**
     * Rebuilds the literal command, including its file name, from the chain's fields.
     */
    public static LiteralDeltaCommand last(SingletonLiteralChain literal)
    {
        return new LiteralDeltaCommand(literal.getFileName(), literal.getLength(), literal.getSourceOffset(), literal.getDestinationOffset());
    }
}

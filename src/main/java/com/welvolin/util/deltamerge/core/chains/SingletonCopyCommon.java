/*
 * Shared append logic for every single-copy chain. A literal always starts a new singleton. A copy
 * is tested for a repeated, sequential or merged pattern against the existing one; if one fits, a
 * multi-command chain is built from the rebuilt first command and the new one. The AppendStatus
 * tells the caller to replace the singleton or keep it and add a new chain.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.RuntimeCommandException;

public class SingletonCopyCommon
{
    /**
     * Any command type other than copy or literal throws. A literal yields RETAIN, so the caller
     * keeps this chain and adds a fresh literal singleton after it.
     */
    public static AppendStatus append(SingletonCopyChain copy, DeltaCommand command)
    {
        if(command instanceof LiteralDeltaCommand)
            return new AppendStatus(AppendStatus.Status.RETAIN, SingletonChainFactory.create((LiteralDeltaCommand)command));
        else if (command instanceof CopyDeltaCommand)
            return appendCopy(copy, (CopyDeltaCommand)command);
        else
            throw new RuntimeCommandException("Unsupported delta command type: " + command.getClass());
    }

    /**
     * Only a command whose destination starts exactly where this copy ends can join. With copy len
     * 10, src 100, dst 0: len 10 src 100 dst 10 repeats; len 5 src 110 dst 10 merges; anything at
     * dst 11 becomes a new singleton.
     */
    private static AppendStatus appendCopy(SingletonCopyChain copy, CopyDeltaCommand cmd)
    {
        CommandChain m = null;
        long nextDestination = copy.getDestinationOffset() + copy.getLength();
        
        // The labelled block lets the first matching pattern skip the later tests. When lengths
        // are equal, repeated is tried first, then sequential, and only then merged.
        lazy: {
            if(cmd.getDestinationOffset() == nextDestination)
            {
                if(cmd.getLength() == copy.getLength())
                {
                    if(cmd.getSourceOffset() == copy.getSourceOffset())
                    {
                        // Same length and same source offset means the same bytes are copied again
                        // right after themselves.
                        m = RepeatedChainFactory.create(last(copy));
                        break lazy;
                    }

                    // Same length, with the source advanced by one length plus the gap constant,
                    // forms a sequential chain.
                    if(cmd.getSourceOffset() == copy.getSourceOffset() + copy.getLength() + SequentialChain.SEQUENTIAL_SOURCE_GAP)
                    {
                        m = SequentialChainFactory.create(last(copy));
                        break lazy;
                    }
                }
                
                // Reached when lengths differ or neither equal-length pattern fit; a contiguous
                // source continues the range as a merged chain.
                long nextSource = copy.getSourceOffset() + copy.getLength();
                if(cmd.getSourceOffset() == nextSource)
                {
                    m = MergedChainFactory.create(last(copy));
                }
            }
        }
            
        if(m != null)
        {
            // The new chain was built to accept this command, so it must absorb it rather than
            // spawn another chain.
            AppendStatus s = m.append(cmd);
            assert s.status.equals(AppendStatus.Status.ABSORBED);
            // REPLACE makes the caller overwrite its last chain (this singleton) with m.
            return new AppendStatus(AppendStatus.Status.REPLACE, m);
        }
        else
            return new AppendStatus(AppendStatus.Status.RETAIN, SingletonChainFactory.create(cmd));
    }
    
    /**
     * Builds a new command object from the chain's stored fields on each call.
     */
    public static CopyDeltaCommand last(SingletonCopyChain copy)
    {
        return new CopyDeltaCommand(copy.getLength(), copy.getSourceOffset(), copy.getDestinationOffset());
    }
}

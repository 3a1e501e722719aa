package com.welvolin.util.deltamerge.core.commands;

import com.welvolin.util.deltamerge.core.TraceUtil;
import com.welvolin.util.deltamerge.core.chains.CommandChain;
import com.welvolin.util.deltamerge.core.chains.SingletonChainFactory;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** 
 * Commands are stored in a list of chains 
 * (see {@link ChainedCommandArray#chains}). The chains are addressed by their start offset.
 * 
 * A chain is an ordered collection of commands. The commands are linked
 * as far as possible (adjacent commands with the same characteristics 
 * are collapsed into a single entry) but there
 * is no other relationship between commands in different chains. It is possible that
 * adjacent commands appear in different chains (IF some other command appears between
 * them)
 */
public class ChainedCommandArray implements CommandArray
{
    /**
     * Kept in insertion order. closestChain binary-searches by start offset, so the chains must
     * stay sorted by ascending start.
     */
    private final List<CommandChain> chains = new ArrayList<CommandChain>();

    /* (non-Javadoc)
     * @see com.welvolin.util.deltamerge.core.commands.CommandArray#stats()
     */
    public CommandArrayStats stats()
    {
        return new CommandArrayStats()
        {

            public String toString()
            {
                // size() walks every chain on each call.
                return "chained stats: chains = " + chains.size() + " commands = " + size(); 
            }

            public void dump(PrintStream s)
            {
                int i = 0;
                for(CommandChain c : chains)
                {
                    s.print("" + i++ + ":");
                    s.println(c.toString());
                }
            }

            public long dataSize()
            {
                long size = 4;
                for(CommandChain c : chains)
                {
                    size += c.dataSize();
                }
                return size;
            }};
    }
    
    /* (non-Javadoc)
     * @see com.welvolin.util.deltamerge.core.commands.CommandArray#add(com.welvolin.util.deltamerge.core.commands.DeltaCommand)
     */
    public void add(DeltaCommand pdc)
    {
        // Only the last chain is ever offered a new command. Earlier chains never change once a
        // later one exists.
        CommandChain lc = lastChain();
        
        if (lc == null) // must be the first time through
        {
            // The first command always becomes a singleton. Anything other than a copy or a
            // literal throws.
            CommandChain c;
            
            if(pdc instanceof CopyDeltaCommand)
            {
                c = SingletonChainFactory.create((CopyDeltaCommand) pdc);
            }
            else if (pdc instanceof LiteralDeltaCommand)
            {
                c = SingletonChainFactory.create((LiteralDeltaCommand) pdc);
            }
            else
                throw new RuntimeCommandException("Unsupported delta command type: " + pdc.getClass());
            chains.add(c);
        }
        else
        {
            // The last chain decides what happens. ABSORBED keeps everything, RETAIN adds the
            // spawned chain, and REPLACE swaps the last chain for it. REPLACE is how a singleton
            // becomes a merged, sequential or repeated chain.
            AppendStatus s = lc.append(pdc);
            assert s != null;
            switch(s.status)
            {
            case ABSORBED:
                break;
            case RETAIN:
                chains.add(s.spawned);
                break;
                
            case REPLACE:
                chains.set(chains.size()-1, s.spawned);
                break;
            }
        }   
    }
    
    /* (non-Javadoc)
     * @see com.welvolin.util.deltamerge.core.commands.CommandArray#isEmpty()
     */
    public boolean isEmpty()
    {
        return chains.isEmpty();
    }

    /* (non-Javadoc)
     * @see com.welvolin.util.deltamerge.core.commands.CommandArray#size()
     */
    public int size()
    {
        // Counts commands, not chains. The cost grows with the number of chains.
        int s = 0;
        for(CommandChain c : chains)
        {
            s += c.size();
        }
        
        return s;
    }

    /* (non-Javadoc)
     * @see com.welvolin.util.deltamerge.core.commands.CommandArray#last()
     */
    public DeltaCommand last()
    {
        // Returns null when no command has been added.
        CommandChain lastChain = lastChain();
        if(lastChain == null)
            return null;
        else
        {
            return lastChain.last();
        }
    }
    
    private CommandChain lastChain()
    {
        if(chains.isEmpty())
            return null;
        else
        {
            return chains.get(chains.size() - 1);
        }
    }

    /* (non-Javadoc)
     * @see com.welvolin.util.deltamerge.core.commands.CommandArray#closest(long)
     */
    public DeltaCommand closest(long offset)
    {
        // Picks the chain starting at or before offset, then asks that chain. Either step may give
        // null, which is traced when tracing is on.
        CommandChain c = closestChain(offset);
        
        if(c == null)
        {
            if(TraceUtil.isTraceEnabled())
                TraceUtil.logTrace("no closest chain found for offset = " + offset);
            return null;
        }
        else
        {
            DeltaCommand d = c.closest(offset);
            if(TraceUtil.isTraceEnabled() && d == null)
                TraceUtil.logTrace("no closest command found in " + c + " for offset = " + offset);
            return d;
        }
    }

    /* (non-Javadoc)
     * @see com.welvolin.util.deltamerge.core.commands.CommandArray#iterator()
     */
    public Iterator<DeltaCommand> iterator()
    {
        return new CommandArrayIterator(this);
    }

    /**
     * Walks the chains in order and, inside each one, its commands.
     */
    private static class CommandArrayIterator implements Iterator<DeltaCommand>
    {
        private final Iterator<CommandChain> chainIterator;
        private Iterator<DeltaCommand> commandIterator;
        
        public CommandArrayIterator(ChainedCommandArray ca)
        {
            chainIterator = ca.chains.iterator();
        }

        public boolean hasNext()
        {
            if(chainIterator.hasNext())
                return true; // skip test - assume that the chains are not empty
            
            if(commandIterator != null && commandIterator.hasNext())
                return true;
                
            return false;
        }

        public DeltaCommand next()
        {
            // Drop the spent iterator so that the next chain gets opened.
            if(commandIterator != null && !commandIterator.hasNext())
                commandIterator = null; // clear end of iteration
            
            if(commandIterator == null)
            {
                // Returns null once all chains are used up, instead of throwing.
                if(!chainIterator.hasNext())
                    return null;
                
                CommandChain cc = chainIterator.next();
                assert cc != null;
                
                commandIterator = cc.iterator();
            }
            
            assert commandIterator != null;
            return commandIterator.next();
        }

        public void remove()
        {
            throw new UnsupportedOperationException("remove is not supported by the: " + getClass().getCanonicalName());
        }

        
    }
    /**
     * Finds the last chain whose start is <= pOffset. Example: starts 0, 100, 250 and offset 120
     * give v = -3 and l = 1, the chain at 100. An offset below the first start gives l = -1 and
     * returns null.
     */
    private CommandChain closestChain(long pOffset)
    {
        ChainComparator chainComparator = new ChainComparator();
        // pOffset is boxed to Long, which is why the comparator takes Object.
        int v = Collections.binarySearch(chains, pOffset, chainComparator);

        if (v >= 0)
            return chains.get(v);
        
        // the return value points one to the right of where the link would be...
        // (see javadoc for binarySearch)
        
        int l = -2 - v;
        return l == -1 ? null : chains.get(l);
    }
    
    /**
     * binarySearch compares the Long key against chain elements. Any argument that is neither a
     * chain nor a Long fails the cast.
     */
    private static class ChainComparator implements Comparator<Object>
    {
        // two objects are passed - one is a chain, the other a Long
        // compare the values: for chains use the start offset, for a Long use the value
        public int compare(Object o1, Object o2)
        {
            long l1 = 0L;
            
            if (o1 instanceof CommandChain)
                l1 = ((CommandChain) o1).start();
            else
                l1 = ((Long) o1).longValue();
            
            long l2 = 0L;
            
            if (o2 instanceof CommandChain)
                l2 = ((CommandChain) o2).start();
            else
                l2 = ((Long) o2).longValue();
            
            if (l1 == l2)
                return 0;
            else
                return l1 < l2 ? -1 : 1;
        }
    }
}

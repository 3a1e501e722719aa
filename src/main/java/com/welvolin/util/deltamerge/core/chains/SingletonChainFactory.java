package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;

/**
 * Picks the narrowest storage that holds the command's values without truncation.
 */
public class SingletonChainFactory {
    /**
     * Creates a new SingletonChain instance
     * 
     * @param l a singleton literal command
     * @return a new {@link SingletonLiteralChainInt} or {@link SingletonLiteralChainLong} or {@link SingletonLiteralChainMixed} instance
     */
    public static SingletonLiteralChain create(final LiteralDeltaCommand l) {
        // The comparison is strict, so a value equal to Integer.MAX_VALUE goes to the mixed or
        // long form.
        if (l.getLength() < Integer.MAX_VALUE && l.getSourceOffset() < Integer.MAX_VALUE) {
            if (l.getDestinationOffset() < Integer.MAX_VALUE) {
                return new SingletonLiteralChainInt(l);
            } else {
                // Source and length fit an int but the destination does not. For example,
                // destination 3,000,000,000 with source 10 and length 4.
                return new SingletonLiteralChainMixed(l);
            }
        } else {
            // A length or source at or above Integer.MAX_VALUE forces all three values into longs,
            // whatever the destination.
            return new SingletonLiteralChainLong(l);
        }
    }

    /**
     * Creates a new SingletonChain instance
     * 
     * @param c a singleton copy command
     * @return a new {@link SingletonCopyChainInt} or {@link SingletonCopyChainLong} or {@link SingletonCopyChainMixed} instance
     */
    public static SingletonCopyChain create(final CopyDeltaCommand c) {
        // Same width rule as for literals: length and source decide int or long first, then the
        // destination decides int or mixed.
        if (c.getLength() < Integer.MAX_VALUE && c.getSourceOffset() < Integer.MAX_VALUE) {
            if (c.getDestinationOffset() < Integer.MAX_VALUE) {
                return new SingletonCopyChainInt(c);
            } else {
                return new SingletonCopyChainMixed(c);
            }
        } else {
            return new SingletonCopyChainLong(c);
        }
    }
}

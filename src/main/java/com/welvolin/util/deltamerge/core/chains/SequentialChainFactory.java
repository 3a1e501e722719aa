package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;

/**
 * The overload is picked from the argument's static type, so a plain DeltaCommand matches neither
 * create method.
 */
public class SequentialChainFactory {
    /**
     * Creates a new SequentialChain instance
     * 
     * @param l a literal command
     * @return a new {@link SequentialLiteralChain} instance
     */
    public static SequentialLiteralChain create(final LiteralDeltaCommand l) {
        return new SequentialLiteralChain(l);
    }

    /**
     * Creates a new SequentialChain instance
     * 
     * @param c a copy command
     * @return a new {@link SequentialCopyChain} instance
     */
    public static SequentialCopyChain create(final CopyDeltaCommand c) {
        return new SequentialCopyChain(c);
    }
}

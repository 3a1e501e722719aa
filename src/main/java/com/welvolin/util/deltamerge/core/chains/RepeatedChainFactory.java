package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;

/**
 * The overload is chosen by the argument's static type, so a command typed only as DeltaCommand
 * matches neither method.
 */
public class RepeatedChainFactory {
    /**
     * Creates a new RepeatedChain instance
     * 
     * @param l a literal command
     * @return a new {@link RepeatedLiteralChain} instance
     */
    public static RepeatedLiteralChain create(final LiteralDeltaCommand l) {
        return new RepeatedLiteralChain(l);
    }

    /**
     * Creates a new RepeatedChain instance
     * 
     * @param c a copy command
     * @return a new {@link RepeatedCopyChain} instance
     */
    public static RepeatedCopyChain create(final CopyDeltaCommand c) {
        return new RepeatedCopyChain(c);
    }
}

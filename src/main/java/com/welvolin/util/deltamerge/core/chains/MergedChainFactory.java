/*
 * Picks the narrowest merged-chain storage that can hold a first command's length and offsets.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;

public class MergedChainFactory
{

    public static MergedLiteralChain create(LiteralDeltaCommand firstLiteral)
    {
        // The int form needs length, source and destination all strictly below Integer.MAX_VALUE;
        // if only the destination is too large, the mixed form keeps it as a long, so destination
        // 3000000000 with source 0 and length 10 gives mixed, while a large length or source
        // forces long.
        if (firstLiteral.getLength() < Integer.MAX_VALUE &&
                firstLiteral.getSourceOffset() < Integer.MAX_VALUE)
        {
            if (firstLiteral.getDestinationOffset() < Integer.MAX_VALUE)
            {
                return new MergedLiteralChainInt(firstLiteral);
            }
            else
            {
                return new MergedLiteralChainMixed(firstLiteral);
            }
        }
        else
        {
            return new MergedLiteralChainLong(firstLiteral);
        }
    }


    /**
     * Copies use the same three-way size test as literals.
     */
    public static MergedCopyChain create(CopyDeltaCommand firstCopy)
    {
        if (firstCopy.getLength() < Integer.MAX_VALUE && firstCopy.getSourceOffset() < Integer.MAX_VALUE)
        {
            if (firstCopy.getDestinationOffset() < Integer.MAX_VALUE)
            {
                return new MergedCopyChainInt(firstCopy);
            }
            else
            {
                return new MergedCopyChainMixed(firstCopy);
            }

        }
        else
        {
            return new MergedCopyChainLong(firstCopy);
        }
    }
}

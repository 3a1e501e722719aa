/*
 * Merged chain of copy commands whose lookups return copy commands.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;

public interface MergedCopyChain extends MergedChain
{
    public CopyDeltaCommand closest(long offset);


    public CopyDeltaCommand last();
}

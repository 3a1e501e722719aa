/*
 * Merged chain of literal commands that also records which delta file its data came from.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;

public interface MergedLiteralChain extends MergedChain
{

    public LiteralDeltaCommand closest(long offset);


    public LiteralDeltaCommand last();


    public String getFileName();

}

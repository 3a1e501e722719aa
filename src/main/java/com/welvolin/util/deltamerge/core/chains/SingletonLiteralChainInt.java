/*
 * Holds one literal command with its delta file name on top of SingletonChainInt. Append and last
 * are delegated to SingletonLiteralCommon.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;

public class SingletonLiteralChainInt extends SingletonChainInt implements SingletonLiteralChain
{
    /**
     * Lets a following literal merge only if it names the same delta file.
     */
    private final String fileName;
    
    public SingletonLiteralChainInt(LiteralDeltaCommand literal)
    {
        super(literal);
        fileName = literal.getDeltaFileName();
    }

    public AppendStatus append(DeltaCommand command)
    {
        return SingletonLiteralCommon.append(this, command);
    }

    public LiteralDeltaCommand last()
    {
        return SingletonLiteralCommon.last(this);
    }

    public String toString()
    {
        return "L " + super.toString() + " [f:" + fileName + "]";
    }

    public String getFileName()
    {
        return fileName;
    }
    
    /**
     * Unlike the copy singletons, this grows with the length: a 20-byte literal gives 25.
     */
    public long dataSize()
    {
        return 5 + length();
    }
}

/*
 * Chooses which CommandArray implementation create returns, based on a process-wide static flag
 * that starts out selecting the chained form.
 */
package com.welvolin.util.deltamerge.core.commands;

public class CommandArrayFactory
{
    /**
     * Read on each create call, so changing it affects only arrays created later.
     */
    private static boolean useChains = true;
    
    /**
     * Returns the previous setting so a caller can restore it afterwards.
     */
    public static boolean toggle(boolean toggleUseChains)
    {
        boolean old = useChains;
        useChains = toggleUseChains;
        return old;
    }
    public static boolean useChains()
    {
        return useChains; 
    }
    
    public static CommandArray create()
    {
        if(useChains)
            return new ChainedCommandArray();
        else
            return new SimpleCommandArray();
            
    }
}

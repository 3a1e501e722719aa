package com.welvolin.util.deltamerge.core.commands;

import java.util.Iterator;

public interface CommandArray extends Iterable<DeltaCommand>
{

    /**
     * The chained implementation may fold the command into the previous chain instead of storing
     * it separately.
     */
    void add(DeltaCommand pdc);

    int size();

    boolean isEmpty();

    DeltaCommand last();

    /**
     * Used to get the closest command to the offset
     * 
     * @param offset the offset of the command wanted
     * 
     * @return the {@link DeltaCommand} that is the command closest to the offset
     *         passed in or null if none is
     */
    DeltaCommand closest(long offset);

    Iterator<DeltaCommand> iterator();

    CommandArrayStats stats();

}

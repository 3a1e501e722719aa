/*
 * Iterator over exactly one command. hasNext is true until the first next call; next returns the
 * command once, and null on any later call instead of throwing.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

import java.util.Iterator;

public class SingletonChainIterator implements Iterator<DeltaCommand> {
    private final DeltaCommand cmd;
    /**
     * Set by the first next call and never reset.
     */
    private boolean consumed;
    
    public SingletonChainIterator(final DeltaCommand cmd) {
        this.cmd = cmd;
        this.consumed = false;
    }

    @Override
    public boolean hasNext() {
        return !consumed;
    }

    @Override
    public DeltaCommand next() {
        final DeltaCommand c = (consumed ? null : cmd);
        consumed = true;
        return c;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove is not supported by the: " + getClass().getCanonicalName());
    }
}

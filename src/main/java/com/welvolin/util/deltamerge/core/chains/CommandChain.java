/*
 * Contract for a sequence of delta commands that can grow by appending further commands, be
 * iterated, and report its first destination offset, total length and data size.
 */
package com.welvolin.util.deltamerge.core.chains;

import com.welvolin.util.deltamerge.core.commands.AppendStatus;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;

import java.util.Iterator;

/**
 * A common interface that all command chains should conform to.
 *
 */
public interface CommandChain extends Iterable<DeltaCommand>
{

    public AppendStatus append(DeltaCommand command);

    public int size();

    public DeltaCommand last();

    public DeltaCommand closest(long offset);

    public Iterator<DeltaCommand> iterator();

    public long start();

    public long length();

    public long dataSize();
}

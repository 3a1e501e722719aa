/*
 * Chain holding one command, exposing its offsets and length as long values.
 */
package com.welvolin.util.deltamerge.core.chains;

public interface SingletonChain extends CommandChain {
    public long getDestinationOffset();
    public long getLength();
    public long getSourceOffset();
}

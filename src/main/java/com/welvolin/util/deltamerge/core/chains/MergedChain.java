/*
 * A single merged command described by source offset, destination offset and one adjustable
 * length.
 */
package com.welvolin.util.deltamerge.core.chains;

public interface MergedChain extends CommandChain
{

    public static final long LITERAL_BLOCK_SIZE = 16000;


    public long getSourceOffset();


    public long getDestinationOffset();


    public long getLength();


    public boolean setLength(long length);

}

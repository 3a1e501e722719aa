/*
 * Marks a single-literal chain and exposes its delta file name.
 */
package com.welvolin.util.deltamerge.core.chains;

public interface SingletonLiteralChain extends SingletonChain
{
    public String getFileName();
}

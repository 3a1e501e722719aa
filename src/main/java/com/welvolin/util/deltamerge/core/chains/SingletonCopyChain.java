/*
 * Marker type for singleton chains built from copy commands; it adds no members.
 */
package com.welvolin.util.deltamerge.core.chains;

public interface SingletonCopyChain extends SingletonChain {
}

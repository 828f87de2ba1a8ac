/*
 * Marker for an iterable collection of addresses of the given type.
 */
package net.ixrelia.saymon.agent.net;

public interface AddressSpace<AddressType> extends Iterable<AddressType> {
}

/*
 * Marks an iterable collection of addresses that a discovery scans.
 */
package net.ixrelia.saymon.agent.discovery;

public interface AddressSpace<AddressType> extends Iterable<AddressType> {
}

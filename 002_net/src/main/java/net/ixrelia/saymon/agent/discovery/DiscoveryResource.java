/*
 * Marker type for resources a discovery method reports; it declares no members.
 */
package net.ixrelia.saymon.agent.discovery;

public interface DiscoveryResource<AddressType> {
}

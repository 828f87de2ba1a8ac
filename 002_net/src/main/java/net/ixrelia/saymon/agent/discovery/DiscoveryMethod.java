/*
 * Strategy that probes a set of addresses and streams the resources found.
 */
package net.ixrelia.saymon.agent.discovery;

import io.reactivex.Flowable;

public interface DiscoveryMethod<AddressType, ResourceType extends DiscoveryResource> {
    Flowable<ResourceType> run(Iterable<AddressType> addressSpace);
}

package net.ixrelia.saymon.agent.discovery;

import reactor.core.publisher.Flux;

/**
 * Represents 1 discovery method. Discovery might consist of more than 1 method.
 *
 * @param <AddressType> source address type (for instance, ip address)
 * @param <ResourceType> discovered resource type (for instance, network host)
 */
public interface DiscoveryMethod<AddressType, ResourceType extends DiscoveryResource> {

    /**
     * Each call receives the addresses to probe and emits the resources found among them.
     */
    Flux<ResourceType> run(Iterable<AddressType> inputAddresses);

}

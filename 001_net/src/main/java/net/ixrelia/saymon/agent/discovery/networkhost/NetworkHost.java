package net.ixrelia.saymon.agent.discovery.networkhost;

import java.net.InetAddress;

import lombok.Value;

import net.ixrelia.saymon.agent.discovery.DiscoveryResource;

/**
 * A host found reachable at its address.
 */
@Value
public class NetworkHost implements DiscoveryResource<InetAddress> {
    InetAddress address;
}

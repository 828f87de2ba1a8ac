/*
 * Runs host discovery over a fixed address space by merging the outputs of every configured
 * discovery method. Only the static factory builds one, and the method list is always the single
 * isReachable probe.
 */
package net.ixrelia.saymon.agent.discovery.networkhost;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.ixrelia.saymon.agent.discovery.Discovery;
import net.ixrelia.saymon.agent.discovery.DiscoveryMethod;

import reactor.core.publisher.Flux;

@Getter
public class NetworkHostDiscovery implements Discovery<NetworkHost> {

    /**
     * Stored as given, not copied, and iterated again by every method on each call to run.
     */
    private final Iterable<InetAddress> addressSpace;

    private final List<DiscoveryMethod<InetAddress, NetworkHost>> discoveryMethods;

    private NetworkHostDiscovery(Iterable<InetAddress> addressSpace) {
        this.addressSpace = addressSpace;
        this.discoveryMethods = Collections.singletonList(new IsReachableDiscoveryMethod());
    }

    public static NetworkHostDiscovery fromAddressSpace(Iterable<InetAddress> addressSpace) {
        return new NetworkHostDiscovery(addressSpace);
    }

    @Override
    public Flux<NetworkHost> run() {
        return Flux.fromIterable(discoveryMethods)
            .flatMap(input -> input.run(addressSpace));
    }
}

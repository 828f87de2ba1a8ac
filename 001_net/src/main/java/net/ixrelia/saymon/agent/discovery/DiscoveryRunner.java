/*
 * Scans the IPv4 subnet around the host's public address and publishes a discovery notification
 * for each host found. It also stores acknowledgements that keep those addresses out of later
 * scans. startNetworkHostDiscovery builds the address range from that address and its netmask and
 * drops loopback addresses and those already acknowledged at the current schema version. It then
 * runs the scan on its own daemon thread. acknowledgeDiscovery writes the record the filter reads,
 * keyed by the id it is given. The filter looks records up by host address string, so the two line
 * up only when callers acknowledge with that string.
 */
package net.ixrelia.saymon.agent.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.backend.message.NetworkDiscoveryNotification;
import net.ixrelia.saymon.agent.discovery.networkhost.NetworkHost;
import net.ixrelia.saymon.agent.discovery.networkhost.NetworkHostDiscovery;
import net.ixrelia.saymon.agent.localstorage.LocalStorage;
import net.ixrelia.saymon.agent.localstorage.LocalStorageCollection;
import net.ixrelia.saymon.agent.net.IpV4AddressSpace;
import net.ixrelia.saymon.agent.net.NetUtils;
import net.ixrelia.saymon.agent.os.OSRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import reactor.core.scheduler.Schedulers;

@Component
public class DiscoveryRunner {

    private static final Logger log = LoggerFactory.getLogger(DiscoveryRunner.class);

    /**
     * Written into acknowledgement records and notifications; a record with a lower version counts
     * as undiscovered, so raising this to 2 makes every record stored with 1 eligible for a
     * rescan.
     */
    private static final int networkDiscoverySchemaVersion = 1;

    private final OSRuntime osRuntime;
    private final LocalStorage localStorage;
    private final AgentIdDataSource agentIdDataSource;
    private final MessagePublisher messagePublisher;

    public void startNetworkHostDiscovery() throws UnknownHostException {
        // The public IPv4 address serves as the gateway, and its netmask defines the range that is
        // scanned.
        Optional<String> gateway = osRuntime.operatingSystem().getPublicIpv4Address();
        if (gateway.isEmpty()) {
            log.warn("Skip network discovery because gateway or mask is empty gateway={}.", gateway);
            return;
        }
        // A literal address string is parsed without a DNS lookup; a host name would be resolved,
        // and an UnknownHostException reaches the caller.
        InetAddress gatewayAddress = InetAddress.getByName(gateway.get());
        InetAddress netmaskAddress = NetUtils.lookupNetmask(gatewayAddress);

        log.info("Start network host discovery gateway={} netmask={}.", gatewayAddress, netmaskAddress);

        // A snapshot taken once before the scan, so acknowledgements that arrive while the scan
        // runs do not change this run's filter.
        Map<String, NetworkDiscoveryInformation> discovered = getDiscoveryCollection().getAll();

        // The stream is lazy, so filtering happens as the discovery pulls addresses. A Stream
        // yields its iterator only once, so a second call to addressSpace::iterator throws
        // IllegalStateException.
        Stream<InetAddress> addressSpace = StreamSupport.stream(IpV4AddressSpace.
                fromIpAndMask(gatewayAddress, netmaskAddress).spliterator(), false)
                .filter(input -> {
                    // Do not scan loopback
                    if (input.isLoopbackAddress()) {
                        return false;
                    }
                    // Scan hosts haven't been discovered yet
                    NetworkDiscoveryInformation record = discovered.get(input.getHostAddress());
                    // A host acknowledged with schemaVersion 1 is skipped while the current
                    // version is 1; an address with no record is scanned.
                    return record == null || record.schemaVersion < networkDiscoverySchemaVersion;
                });


        Discovery<NetworkHost> discovery = NetworkHostDiscovery.fromAddressSpace(addressSpace::iterator);

        // Each run has its own thread, released when the scan ends.
        var scheduler = Schedulers.newSingle(DiscoveryRunner.class.getSimpleName(), true);
        // Nothing runs until the final subscribe; subscribeOn moves the scan onto the new
        // scheduler, so this method returns without waiting for it.
        discovery.run()
                .subscribeOn(scheduler)
                .doFinally(signal -> {
                    log.info("Network host discovery finished.");
                    scheduler.dispose();
                })
                .subscribe(networkHost -> {
                    log.info("Network host discovered {}", networkHost);
                    var discoveryNotification = NetworkDiscoveryNotification.host(agentIdDataSource.agentId(), networkHost.getAddress(), networkDiscoverySchemaVersion);
                    // A failed publish is logged and swallowed, so one host's failure does not
                    // cancel the rest of the scan.
                    try {
                        log.info(discoveryNotification.toString());
                        messagePublisher.publish(discoveryNotification);
                    } catch (Exception ex) {
                        log.warn("Failed to publish discovery notification {}.", discoveryNotification, ex);
                    }
                }, error -> log.warn("Network host discovery failed.", error));
    }

    public void acknowledgeDiscovery(String discoveryId) {
        Objects.requireNonNull(discoveryId, "discoveryId could not be null");
        // Replaces any existing record for the id with one at the current schema version, so
        // repeated acknowledgements leave the same state.
        getDiscoveryCollection().set(discoveryId, new NetworkDiscoveryInformation(networkDiscoverySchemaVersion));
    }

    private LocalStorageCollection<NetworkDiscoveryInformation> getDiscoveryCollection() {
        // The same collection that startNetworkHostDiscovery reads through getAll.
        return localStorage.getCollection("network-discovery", NetworkDiscoveryInformation.class);
    }

    public DiscoveryRunner(OSRuntime osRuntime, LocalStorage localStorage, AgentIdDataSource agentIdDataSource, MessagePublisher messagePublisher) {
        this.osRuntime = osRuntime;
        this.localStorage = localStorage;
        this.agentIdDataSource = agentIdDataSource;
        this.messagePublisher = messagePublisher;
    }
}

/*
 * Scans the local IPv4 subnet for reachable hosts and remembers which hosts have been
 * acknowledged. runNetworkHostDiscovery reads the default gateway and netmask through Sigar,
 * builds the subnet's address list, leaves out loopback and hosts already stored at the current
 * schema version, and probes the rest in the background. It posts a DiscoveryEvent for each
 * reachable host. onDiscoveryAck stores a record under the acknowledged id in the H2
 * "network-discovery" collection, which later scans read to skip that host.
 */
package net.ixrelia.saymon.agent.discovery;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.ixrelia.saymon.agent.discovery.networkhost.IpV4AddressSpace;
import net.ixrelia.saymon.agent.discovery.networkhost.NetworkHost;
import net.ixrelia.saymon.agent.discovery.networkhost.NetworkHostDiscovery;
import net.ixrelia.saymon.agent.event.DiscoveryAckEvent;
import net.ixrelia.saymon.agent.localstorage.LocalStorage;
import net.ixrelia.saymon.agent.localstorage.LocalStorageCollection;
import net.ixrelia.saymon.agent.localstorage.LocalStorageException;

import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DiscoveryRunner {

	/**
	 * Written into each acknowledged record; raising it makes hosts stored at a lower version
	 * eligible for scanning again.
	 */
	private static final int NETWORK_DISCOVERY_SCHEMA_VERSION = 1;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private SigarProxy sigarProxy;

	@Autowired
	private EventBus eventBus;

	@Autowired
	@Qualifier("H2")
	private LocalStorage localStorage;

	@PostConstruct
	private void postConstruct() {
		eventBus.register(this);
	}

	@PreDestroy
	private void preDestroy() {
		eventBus.unregister(this);
	}

	public void runNetworkHostDiscovery() throws DiscoveryException {
		try {
			// Find address space
			final String gateway = sigarProxy.getNetInfo().getDefaultGateway();
			final InetAddress gatewayAddr = InetAddress.getByName(gateway);

			final String netmask = sigarProxy.getNetInterfaceConfig().getNetmask();
			final InetAddress netmaskAddr = InetAddress.getByName(netmask);

			// When Sigar reports no gateway or netmask, the method returns without scanning or
			// posting anything.
			if (StringUtils.isEmpty(gateway) || StringUtils.isEmpty(netmask)) {
				logger.warn("Skipping network discovery, gateway={}, netmask={}", gateway, netmask);
				return;
			}
			logger.info("Starting network host discovery, gateway={}, netmask={}", gateway, netmask);

			// Read once before the scan and keyed by host address string, the same string used as
			// the discovery id when events are posted.
			final Map<String, NetworkDiscoveryRecord> discovered = getDiscoveryCollection().getAll();
			// Skip loopback and hosts already discovered with the current schema version
			Iterable<InetAddress> addressSpace = Iterables.filter(
					IpV4AddressSpace.fromIpAndMask(gatewayAddr, netmaskAddr),
					new Predicate<InetAddress>() {
						@Override
						public boolean apply(InetAddress input) {
							if (input.isLoopbackAddress()) {
								return false;
							}
							// Iterables.filter is lazy, so this runs on the probe stream's thread
							// as each address is pulled, not here.
							NetworkDiscoveryRecord record = discovered.get(input.getHostAddress());
							// Example: with version 1, a host whose stored record has version 1 is
							// skipped, while a host with no record is probed.
							return record == null || record.schemaVersion < NETWORK_DISCOVERY_SCHEMA_VERSION;
						}
					});

			Discovery<NetworkHost> discovery = NetworkHostDiscovery.fromAddressSpace(addressSpace);
			// The subscription is asynchronous, so this method returns before any host is probed,
			// and errors raised during the scan are logged, not thrown from here.
			discovery.run()
					.subscribeOn(Schedulers.single())
					.doFinally(new Action() {
						@Override
						public void run() {
							logger.info("Network host discovery finished.");
						}
					})
					.subscribe(new Consumer<NetworkHost>() {
						@Override
						public void accept(NetworkHost networkHost) {
							logger.info("Discovered network host: {}", networkHost);
							// One event per reachable host, keyed by its address string;
							// DiscoveryHandler forwards it, and its acknowledgement later reaches
							// onDiscoveryAck.
							eventBus.post(new DiscoveryEvent<>(
									networkHost.getAddress().getHostAddress(),
									ResourceType.NETWORK_HOST,
									NETWORK_DISCOVERY_SCHEMA_VERSION,
									networkHost));
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable error) {
							logger.error("Network host discovery failed.", error);
						}
					});
		} catch (IOException | SigarException | LocalStorageException e) {
			// Only setup failures reach the caller: the Sigar lookups, address parsing and loading
			// the stored collection.
			throw new DiscoveryException(e);
		}
	}

	@Subscribe
	public void onDiscoveryAck(DiscoveryAckEvent evt) throws LocalStorageException {
		// Without @AllowConcurrentEvents the bus runs this handler one call at a time. Any
		// existing record for the id is overwritten with one at the current schema version, so the
		// next scan skips that host.
		getDiscoveryCollection().set(evt.getDiscoveryId(), new NetworkDiscoveryRecord());
	}

	private LocalStorageCollection<NetworkDiscoveryRecord> getDiscoveryCollection() throws
			LocalStorageException {
		return localStorage.getCollection("network-discovery", NetworkDiscoveryRecord.class);
	}

	/**
	 * Stored value per acknowledged host, holding only the schema version it was discovered under.
	 */
	private static class NetworkDiscoveryRecord {
		public int schemaVersion = NETWORK_DISCOVERY_SCHEMA_VERSION;
	}
}

/*
 * Probes each address with InetAddress.isReachable and emits a NetworkHost for each one that
 * answers within the timeout. The addresses are tested one after another on the given scheduler,
 * so each silent address costs up to the full timeout before the next one is tried.
 */
package net.ixrelia.saymon.agent.discovery.networkhost;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.IOException;
import java.net.InetAddress;

import net.ixrelia.saymon.agent.discovery.DiscoveryMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IsReachableDiscoveryMethod implements DiscoveryMethod<InetAddress, NetworkHost> {

	/**
	 * Milliseconds per probe; at 15 seconds, 256 silent addresses take about 64 minutes.
	 */
	private static final int TIMEOUT = 15000;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final Scheduler scheduler;

	IsReachableDiscoveryMethod(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public Flowable<NetworkHost> run(Iterable<InetAddress> addressSpace) {
		return Flowable.fromIterable(addressSpace)
				.subscribeOn(scheduler)
				.filter(new Predicate<InetAddress>() {
					@Override
					public boolean test(InetAddress inetAddress) throws IOException {
						logger.info("Checking address {}", inetAddress);
						// An IOException from the probe skips that one address only.
						try {
							return inetAddress.isReachable(TIMEOUT);
						} catch (IOException e) {
							logger.warn("Address {} unreachable, error:{}", inetAddress, e.getMessage());
							return false;
						}
					}
				})
				.map(new Function<InetAddress, NetworkHost>() {
					@Override
					public NetworkHost apply(InetAddress inetAddress) {
						return new NetworkHost(inetAddress);
					}
				});
	}
}

/*
 * Runs every configured discovery method over one address space and joins their results into one
 * stream. Only the isReachable probe on the io scheduler is configured, so the stream is that
 * method's output. Nothing is probed until run's result is subscribed.
 */
package net.ixrelia.saymon.agent.discovery.networkhost;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import net.ixrelia.saymon.agent.discovery.Discovery;
import net.ixrelia.saymon.agent.discovery.DiscoveryMethod;

public class NetworkHostDiscovery implements Discovery<NetworkHost> {
	private final Iterable<InetAddress> addressSpace;
	private final List<DiscoveryMethod<InetAddress, NetworkHost>> discoveryMethods;

	private NetworkHostDiscovery(Iterable<InetAddress> addressSpace) {
		this.addressSpace = addressSpace;
		Scheduler scheduler = Schedulers.io();
		discoveryMethods = Collections.singletonList(
				new IsReachableDiscoveryMethod(
						scheduler));
	}

	public static NetworkHostDiscovery fromAddressSpace(Iterable<InetAddress> addressSpace) {
		return new NetworkHostDiscovery(addressSpace);
	}

	@Override
	public Flowable<NetworkHost> run() {
		// Iterables.transform returns a lazy view, so each method's run is called only when concat
		// reaches it.
		Iterable<Flowable<NetworkHost>> methodFlowables = Iterables.transform(discoveryMethods,
				new Function<DiscoveryMethod<InetAddress, NetworkHost>, Flowable<NetworkHost>>() {
					@Override
					public Flowable<NetworkHost> apply(
							DiscoveryMethod<InetAddress, NetworkHost> input) {
						return input.run(addressSpace);
					}
				});
		// concat subscribes to one method's stream at a time, so a later method starts only after
		// the earlier one completes. A host found by two methods would be emitted twice, and an
		// error from one stream ends the whole stream.
		return Flowable.concat(methodFlowables);
	}
}

/*
 * Probes each address in the given address space with InetAddress.isReachable. It emits a
 * NetworkHost for every address that answers within the timeout, drops silent ones, and logs and
 * drops any whose probe throws.
 */
package net.ixrelia.saymon.agent.discovery.networkhost;

import java.net.InetAddress;

import net.ixrelia.saymon.agent.discovery.DiscoveryMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class IsReachableDiscoveryMethod implements DiscoveryMethod<InetAddress, NetworkHost> {

  private static final int TIMEOUT = 15000;
  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  public Flux<NetworkHost> run(Iterable<InetAddress> addressSpace) {
    return Flux.fromIterable(addressSpace)
        .flatMap(
            inetAddress -> {
              try {
                logger.info("Checking address {}", inetAddress);
                // The blocking probe runs inside the flatMap mapper, so addresses are checked one
                // at a time on the thread driving the Flux, each for up to TIMEOUT milliseconds.
                boolean isReachable = inetAddress.isReachable(TIMEOUT);
                return isReachable ? Mono.just(new NetworkHost(inetAddress)) : Mono.empty();
              } catch (Exception e) {
                logger.warn("Address {} unreachable, error:{}", inetAddress, e.getMessage());
              }
              return Mono.empty();
            });
  }
}

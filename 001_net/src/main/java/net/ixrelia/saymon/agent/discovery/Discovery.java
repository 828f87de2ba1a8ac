/*
 * Contract for a discovery that emits the resources it finds as a Flux.
 */
package net.ixrelia.saymon.agent.discovery;

import reactor.core.publisher.Flux;

public interface Discovery<ResourceType> {

    Flux<ResourceType> run();

}

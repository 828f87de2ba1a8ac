/*
 * Contract for a discovery that streams the resources it finds.
 */
package net.ixrelia.saymon.agent.discovery;

import io.reactivex.Flowable;

public interface Discovery<ResourceType> {
	Flowable<ResourceType> run();
}

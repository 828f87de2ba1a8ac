/*
 * Immutable carrier of one discovered resource: DiscoveryRunner posts it on the event bus, and
 * DiscoveryHandler turns it into a payload.
 */
package net.ixrelia.saymon.agent.discovery;

import net.ixrelia.saymon.agent.dto.event.DiscoveryEventPayload;

public class DiscoveryEvent<T> {
	private final String discoveryId;
	private final ResourceType resourceType;
	private final int schemaVersion;
	private final T data;

	public DiscoveryEvent(String discoveryId, ResourceType resourceType, int schemaVersion, T data) {
		this.discoveryId = discoveryId;
		this.resourceType = resourceType;
		this.schemaVersion = schemaVersion;
		this.data = data;
	}

	public T getData() {
		return data;
	}

	/**
	 * Sends the enum constant's name as the type string, so renaming a ResourceType constant
	 * changes what receivers see.
	 */
	public DiscoveryEventPayload toDiscoveryEventPayload() {
		return new DiscoveryEventPayload(discoveryId, resourceType.name(), schemaVersion, data);
	}
}

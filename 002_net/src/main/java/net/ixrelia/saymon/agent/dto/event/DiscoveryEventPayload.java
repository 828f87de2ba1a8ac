/*
 * Immutable record of one discovered resource: an identifier, a resource type, a schema version
 * and resource data of any type. All are set once in the constructor and exposed through getters
 * and toString.
 */
package net.ixrelia.saymon.agent.dto.event;

import com.google.common.base.MoreObjects;

public class DiscoveryEventPayload {
    private final String discoveryId;
    private final String resourceType;
    private final int schemaVersion;
    /**
     * Untyped, so its shape is whatever the producer supplies; toString prints it through its own
     * toString.
     */
    private final Object resourceData;

    public DiscoveryEventPayload(String discoveryId, String resourceType, int schemaVersion, Object resourceData) {
        this.discoveryId = discoveryId;
        this.resourceType = resourceType;
        this.schemaVersion = schemaVersion;
        this.resourceData = resourceData;
    }

    public String getDiscoveryId() {
        return discoveryId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public Object getResourceData() {
        return resourceData;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("discoveryId", discoveryId)
                .add("resourceType", resourceType)
                .add("schemaVersion", schemaVersion)
                .add("resourceData", resourceData)
                .toString();
    }
}

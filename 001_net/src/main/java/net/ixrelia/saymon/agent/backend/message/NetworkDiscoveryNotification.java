package net.ixrelia.saymon.agent.backend.message;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

import net.ixrelia.saymon.agent.discovery.ResourceType;

/**
 * Message object for the network discovery notifications. Agent sends discovered resources using the message object.
 */
public record NetworkDiscoveryNotification(@NonNull String agentId, @NonNull Host payload) {

    /**
     * A factory method for host type network resources.
     *
     * @param address an IP address
     * @return {@code NetworkDiscoveryNotification} object
     */
    public static NetworkDiscoveryNotification host(String agentId, InetAddress address, int schemaVersion) {
        // The host address string of the given address becomes the discovery id.
        final var host = new Host(address, schemaVersion);
        return new NetworkDiscoveryNotification(agentId, host);
    }

    /**
     * Serialized as the notification payload; resourceData holds the address and an always-empty
     * attribute list.
     */
    public record Host(String discoveryId,
                       ResourceType resourceType,
                       int schemaVersion,
                       Map<?, ?> resourceData) {

        // The resource type of a host is always a network host.
        public Host {
            // Overrides whatever type the caller passed, so every Host carries NETWORK_HOST even
            // from the canonical constructor.
            resourceType = ResourceType.NETWORK_HOST;
        }

        /**
         * Throws NullPointerException on a null address before any field is built; Map.of would
         * reject it too, but the explicit check gives a clear message.
         */
        public Host(InetAddress address, int schemaVersion) {
            this(
                    Objects.requireNonNull(address, "address could not be null").getHostAddress(),
                    ResourceType.NETWORK_HOST,
                    schemaVersion,
                    Map.of("address", address, "attributes", Collections.emptyList())
            );
        }

    }

}

/*
 * Carries a discovery identifier string, fixed at construction and returned unchanged.
 */
package net.ixrelia.saymon.agent.event;

public class DiscoveryAckEvent {
    private final String discoveryId;

    public DiscoveryAckEvent(String discoveryId) {
        this.discoveryId = discoveryId;
    }

    public String getDiscoveryId() {
        return discoveryId;
    }
}

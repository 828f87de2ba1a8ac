/*
 * Event carrying a discovery payload, tagged with the type "discovered-resource".
 */
package net.ixrelia.saymon.agent.dto.event;

public class DiscoveryEventDto extends AgentEventDto<DiscoveryEventPayload> {

    public DiscoveryEventDto(String agentId, DiscoveryEventPayload payload) {
        super("discovered-resource", agentId, payload);
    }

}

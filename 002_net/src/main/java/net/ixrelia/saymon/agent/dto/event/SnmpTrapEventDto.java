/*
 * Event carrying an SNMP trap payload, tagged with the type "snmp-trap".
 */
package net.ixrelia.saymon.agent.dto.event;

public class SnmpTrapEventDto extends AgentEventDto<SnmpTrapEventPayload> {

    public SnmpTrapEventDto(String agentId, SnmpTrapEventPayload payload) {
        super("snmp-trap", agentId, payload);
    }
}

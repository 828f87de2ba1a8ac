/*
 * Common base for agent events: each subclass fixes the type string and supplies the agent id and
 * a typed payload. toString prints all three through the getters.
 */
package net.ixrelia.saymon.agent.dto.event;

import com.google.common.base.MoreObjects;

public abstract class AgentEventDto<T> {

    private final String type;
    private final String agentId;
    private final T payload;

    /**
     * Protected, so instances arise only through subclasses, which pass their own constant type.
     */
    protected AgentEventDto(String type, String agentId, T payload) {
        this.type = type;
        this.agentId = agentId;
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public String getAgentId() {
        return agentId;
    }

    public T getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", getType())
                .add("agentId", getAgentId())
                .add("payload", getPayload())
                .toString();
    }
}

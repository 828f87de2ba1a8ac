/*
 * Sends one agent event per call, which may throw ConnectionException.
 */
package net.ixrelia.saymon.agent.connection;

import net.ixrelia.saymon.agent.dto.event.AgentEventDto;

public interface EventSink {
    void sendEvent(AgentEventDto<?> eventDto) throws ConnectionException;
}

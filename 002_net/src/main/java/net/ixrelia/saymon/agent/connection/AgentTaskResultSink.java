/*
 * Accepts one agent task result per call, possibly failing with ConnectionException.
 */
package net.ixrelia.saymon.agent.connection;

import net.ixrelia.saymon.agent.dto.result.AgentTaskResult;

public interface AgentTaskResultSink {

    void writeAgentTaskResult(AgentTaskResult agentTaskResult) throws ConnectionException;

}

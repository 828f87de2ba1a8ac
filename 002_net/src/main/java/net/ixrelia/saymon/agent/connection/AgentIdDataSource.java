/*
 * Supplies this agent's id as a future that fails with AgentConfigurationException.
 */
package net.ixrelia.saymon.agent.connection;

import com.google.common.util.concurrent.CheckedFuture;

public interface AgentIdDataSource {
    CheckedFuture<String, AgentConfigurationException> getAgentId();
}

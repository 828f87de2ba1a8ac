package net.ixrelia.saymon.agent.backend;

/**
 * Supplies the agent ID; the first call may block until the agent is registered.
 */
public interface AgentIdDataSource {
    /**
     * The registrator implementation throws AgentConfigurationException when no ID can be
     * resolved.
     */
    String agentId();
}

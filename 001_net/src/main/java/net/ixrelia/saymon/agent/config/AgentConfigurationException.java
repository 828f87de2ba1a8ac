package net.ixrelia.saymon.agent.config;

/**
 * Unchecked failure of the agent configuration: a missing or malformed setting, or an agent ID
 * that could not be resolved.
 */
public class AgentConfigurationException extends RuntimeException {
    /**
     * The exception is unchecked so it can leave agentId(), which declares no exceptions.
     */
    public AgentConfigurationException(String message) {
        super(message);
    }

    public AgentConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

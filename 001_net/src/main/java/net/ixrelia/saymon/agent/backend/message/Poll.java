package net.ixrelia.saymon.agent.backend.message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The agent's message model object. Used by the agent code internally.
 * This object is used for periodical checks of the agent's tasks and the latest version of it.
 */
public abstract class Poll {

    protected final String agentId;

    /**
     * Private, so only the nested subclasses can extend Poll; a null agentId fails here for every
     * poll kind.
     */
    private Poll(@JsonProperty String agentId) {
        this.agentId = Objects.requireNonNull(agentId, "agentId could not be null");
    }

    public String getAgentId() {
        return agentId;
    }

    /**
     * Poll sent to check whether a newer agent version is available.
     */
    public static class ApplicationUpdate extends Poll {

        public ApplicationUpdate(@JsonProperty String agentId) {
            super(agentId);
        }

        @Override
        public String toString() {
            return "Poll.ApplicationUpdate{agentId='" + agentId + "'}";
        }

    }

    /**
     * Poll sent to fetch the agent's current tasks.
     */
    public static class AgentTasks extends Poll {

        public AgentTasks(@JsonProperty String agentId) {
            super(agentId);
        }

        @Override
        public String toString() {
            return "Poll.AgentTasks{agentId='" + agentId + "'}";
        }

    }

}

/*
 * Builds the fixed watchdog task for an agent, with entity type "obj" and one-minute period.
 */
package net.ixrelia.saymon.agent.task;

public class AgentWatchdogTask extends AgentTask {

    public AgentWatchdogTask(String agentId) {
        super(AgentTaskType.AGENT_WATCHDOG, agentId, "obj", AgentTaskType.AGENT_WATCHDOG.payloadFromDto(null), AgentTaskType.AGENT_WATCHDOG.getSchedulingPeriod());
    }
}

/*
 * Pairs an agent task with result metadata. Both references are fixed at construction and returned
 * unchanged, with no null checks on either.
 */
package net.ixrelia.saymon.agent.event;

import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTask;

public class ResultMetadataEvent {
    private final AgentTask agentTask;
    private final ResultMetadata resultMetadata;

    public ResultMetadataEvent(AgentTask agentTask, ResultMetadata resultMetadata) {
        this.agentTask = agentTask;
        this.resultMetadata = resultMetadata;
    }

    public AgentTask getAgentTask() {
        return agentTask;
    }

    public ResultMetadata getResultMetadata() {
        return resultMetadata;
    }
}

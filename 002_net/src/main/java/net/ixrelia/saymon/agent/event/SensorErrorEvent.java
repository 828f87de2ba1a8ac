/*
 * Pairs an agent task with the exception raised for it. Both are fixed at construction and
 * returned unchanged by their getters.
 */
package net.ixrelia.saymon.agent.event;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.task.AgentTask;

public class SensorErrorEvent {
    private final AgentTask agentTask;
    private final Exception exception;

    public SensorErrorEvent(AgentTask agentTask, Exception exception) {
        this.agentTask = agentTask;
        this.exception = exception;
    }

    public AgentTask getAgentTask() {
        return agentTask;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        // The exception is rendered through its own toString, which gives its class name and
        // message but not the stack trace.
        return MoreObjects.toStringHelper(this)
                .add("agentTask", agentTask)
                .add("exception", exception)
                .toString();
    }
}

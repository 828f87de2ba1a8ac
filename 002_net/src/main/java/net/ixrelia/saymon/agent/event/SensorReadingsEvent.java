/*
 * Pairs an agent task with its readings, which are typed only as Object so any reading shape fits.
 * Value equality covers both fields, so two events are equal when their tasks and readings are
 * equal.
 */
package net.ixrelia.saymon.agent.event;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.task.AgentTask;

public class SensorReadingsEvent {
    private final AgentTask agentTask;
    private final Object sensorReadings;

    public SensorReadingsEvent(AgentTask agentTask, Object sensorReadings) {
        this.agentTask = agentTask;
        this.sensorReadings = sensorReadings;
    }

    public AgentTask getAgentTask() {
        return agentTask;
    }

    public Object getSensorReadings() {
        return sensorReadings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a SensorReadingsEvent.
        if (o == null || getClass() != o.getClass()) return false;

        SensorReadingsEvent that = (SensorReadingsEvent) o;

        // equals and hashCode call methods on both fields without null checks, so they require a
        // non-null task and non-null readings.
        if (!agentTask.equals(that.getAgentTask())) return false;
        if (!sensorReadings.equals(that.getSensorReadings())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = agentTask.hashCode();
        // This is the usual 31-multiplier combination of the same two fields equals compares,
        // which keeps equal events at equal hash codes.
        result = 31 * result + sensorReadings.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("agentTask", agentTask)
                .add("sensorReadings", sensorReadings)
                .toString();
    }
}

/*
 * Result record an agent fills in after running a task. from copies the entity id, entity type,
 * task type and period out of an AgentTask. Callers then set the agent identity, payload and any
 * sensor error through setters. The timestamp is taken when the object is built, not when it is
 * sent.
 */
package net.ixrelia.saymon.agent.dto.result;

import com.google.common.base.MoreObjects;

import java.util.Date;

import net.ixrelia.saymon.agent.task.AgentTask;
import net.ixrelia.saymon.agent.task.AgentTaskType;

import org.apache.commons.lang3.Validate;

public class AgentTaskResult {
    /**
     * ID of the entity for which task will be performed.
     */
    private String entityId;

    /**
     * Information about the type of an entity on which task is performed.
     */
    private String entityType;


    /**
     * Holds the string form of the AgentTaskType given to setTaskType.
     */
    private String taskType;


    /**
     * Task period in milliseconds, as converted in from.
     */
    private long period;

    /**
     * Wall-clock milliseconds since the epoch, captured at construction and never changed
     * afterward.
     */
    private final long timestamp = new Date().getTime();

    private String agentId;
    private String agentVersion;
    private String agentBuild;

    /**
     * Defaults to a bare Object, so payload is non-null until setPayload replaces it.
     */
    private Object payload = new Object();


    private SensorError sensorError;


    public static AgentTaskResult from(AgentTask agentTask) {
        // Rejects a null task with NullPointerException before any field is read.
        Validate.notNull(agentTask);
        final AgentTaskResult result = new AgentTaskResult();
        result.setEntityId(agentTask.getEntityId());
        result.setEntityType(agentTask.getEntityType());
        result.setTaskType(agentTask.getType());
        result.setPeriod(agentTask.getPeriod().toMilliseconds());
        return result;
    }


    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }


    public void setTaskType(AgentTaskType taskType) {
        // A null taskType throws NullPointerException here.
        this.taskType = taskType.toString();
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setSensorError(SensorError sensorError) {
        this.sensorError = sensorError;
    }


    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public void setAgentBuild(String agentBuild) {
        this.agentBuild = agentBuild;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("entityId", entityId)
                .add("entityType", entityType)
                .add("taskType", taskType)
                .add("period", period)
                .add("timestamp", timestamp)
                .add("agentId", agentId)
                .add("agentVersion", agentVersion)
                .add("agentBuild", agentBuild)
                .add("payload", payload)
                .add("sensorError", sensorError)
                .toString();
    }
}

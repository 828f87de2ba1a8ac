/*
 * Represents one monitoring task for an entity: its task type, entity id and type, a type-specific
 * payload and the period between runs. The static from method turns an incoming DTO into an
 * instance by resolving the type name, choosing the period and asking the type to build the
 * payload. validate then checks OVal constraints on the task and on its payload. Fields never
 * change after construction.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.dto.AgentTaskDto;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.lang.TimePeriod;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.ConstraintViolation;
import net.sf.oval.Validator;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class AgentTask {

    /**
     * Sensor type.
     */
    @NotNull
    private final AgentTaskType type;

    @NotBlank
    @NotNull
    private final String entityId;

    @NotBlank
    @NotNull
    private final String entityType;

    /**
     * Task payload.
     */
    private final TaskPayload payload;

    @NotNull
    @Positive
    private final TimePeriod period;

    /**
     * Stores values unchecked, so an instance may hold nulls that only validate reports.
     */
    protected AgentTask(@Nullable AgentTaskType type, String entityId, String entityType,
                        @Nullable TaskPayload payload, @Nullable TimePeriod period) {
        this.type = type;
        this.entityId = entityId;
        this.entityType = entityType;
        this.payload = payload;
        this.period = period;
    }

    /**
     * A blank type string leaves type and payload null instead of failing. An unknown type name
     * throws IllegalArgumentException from fromString. Any NullPointerException while reading the
     * DTO or building the payload is rethrown as IllegalArgumentException naming the DTO.
     */
    public static AgentTask from(AgentTaskDto dto) {
        try {
            AgentTaskType taskType = null;

            final String payloadType = dto.getType();
            if (StringUtils.isNotBlank(payloadType)) {
                assert payloadType != null;
                taskType = AgentTaskType.fromString(payloadType);
            }

            TimePeriod period = null;
            // A positive DTO period in milliseconds wins over the type default: 5000 gives 5000
            // ms, while 0 with type hdd gives 30 seconds. With no type either, the period stays
            // null and fails @NotNull in validate.
            if (dto.getPeriod() > 0) {
                period = TimePeriod.of(dto.getPeriod(), TimeUnit.MILLISECONDS);
            } else if (taskType != null) {
                period = taskType.getSchedulingPeriod();
            }

            // Types that keep the default payloadFromDto give a null payload, which passes
            // validate since the payload field has no constraint.
            return new AgentTask(
                    taskType,
                    dto.getEntityId(),
                    dto.getEntityType(),
                    taskType != null ? taskType.payloadFromDto(new AgentTaskPayloadDto(dto.getPayload())) : null,
                    period
            );
        } catch (NullPointerException ex) {
            throw new IllegalArgumentException(dto + " is not valid", ex);
        }
    }

    /**
     * The payload is checked in a second call and its violations are appended, so a blank query in
     * the payload also fails the task. All messages end up in one error string.
     */
    public TaskValidationResult validate() {
        final Validator validator = new Validator();
        final List<ConstraintViolation> violations = validator.validate(this);
        if (payload != null) {
            violations.addAll(validator.validate(payload));
        }

        if (!violations.isEmpty()) {
            return TaskValidationResult.error(violations.toString());
        }

        return TaskValidationResult.ok();
    }

    public AgentTaskType getType() {
        return type;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    @Nullable
    public TaskPayload getPayload() {
        return payload;
    }

    /**
     * Example: entityId "42" and entityType "obj" give "42-obj"; a null part prints as null.
     */
    public String getId() {
        return entityId + '-' + entityType;
    }

    public TimePeriod getPeriod() {
        return period;
    }

    /**
     * Requires the exact same class, so an AgentWatchdogTask never equals a plain AgentTask with
     * identical fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !getClass().equals(o.getClass())) return false;

        final AgentTask agentTask = (AgentTask) o;

        if (entityId != null ? !entityId.equals(agentTask.entityId) : agentTask.entityId != null) return false;
        if (entityType != null ? !entityType.equals(agentTask.entityType) : agentTask.entityType != null) return false;
        if (payload != null ? !payload.equals(agentTask.payload) : agentTask.payload != null) return false;
        if (period != null ? !period.equals(agentTask.period) : agentTask.period != null) return false;
        if (type != agentTask.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (entityId != null ? entityId.hashCode() : 0);
        result = 31 * result + (entityType != null ? entityType.hashCode() : 0);
        result = 31 * result + (payload != null ? payload.hashCode() : 0);
        result = 31 * result + (period != null ? period.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", type)
                .add("entityId", entityId)
                .add("entityType", entityType)
                .add("payload", payload)
                .add("period", period)
                .toString();
    }

}

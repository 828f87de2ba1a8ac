/*
 * Builds a description of one sensor job from a SensorTaskNotification. The type string picks a
 * SensorTaskType, which also supplies the default period and parses the payload map into a
 * SensorRequest. validate checks the OVal constraints on both the task and its payload, and getId
 * keys tasks by entity.
 */
package net.ixrelia.saymon.agent.task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ixrelia.saymon.agent.backend.message.SensorTaskNotification;
import net.ixrelia.saymon.agent.dto.JsonMap;
import net.ixrelia.saymon.agent.sensor.exec.ExecLocalRequest;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.ConstraintViolation;
import net.sf.oval.Validator;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

import org.apache.commons.lang3.StringUtils;

/**
 * The constraint annotations are checked only by validate(); construction itself accepts nulls.
 */
public record SensorTask(@NotNull  SensorTaskType type,
                         @NotBlank @NotNull String entityId,
                         @NotBlank @NotNull String entityType,
                         SensorRequest payload,
                         @Positive @NotNull Duration period,
                         String statOperators,
                         String requestId) {

    /**
     * Any exception during building, from the type lookup or payload parsing, is rethrown as
     * CreateTaskException. It holds a task with whatever type and period were resolved before the
     * failure, and no payload.
     */
    public static SensorTask from(SensorTaskNotification dto) {
        SensorTaskType taskType = null;
        Duration period = null;
        try {
            var payloadType = dto.type();
            if (StringUtils.isNotBlank(payloadType)) {
                taskType = SensorTaskType.fromString(payloadType);
            }

            // A positive period in milliseconds wins, so 30000 gives PT30S. Zero or a negative
            // value falls back to the type's scheduling period, and the period stays null if the
            // type is also unknown.
            if (dto.period() > 0)
                period = Duration.ofMillis(dto.period());
            else if (taskType != null) {
                period = taskType.getSchedulingPeriod();
            }
            return new SensorTask(
                    taskType,
                    dto.entityId(),
                    dto.entityType(),
                    createSensorRequest(taskType, dto),
                    period,
                    dto.statOperators(),
                    dto.requestId());
        } catch (Exception ex) {
            var task = new SensorTask(taskType, dto.entityId(), dto.entityType(), null,
                    period, dto.statOperators(), dto.requestId());
            throw new CreateTaskException(ex, task);
        }
    }

    private static SensorRequest createSensorRequest(SensorTaskType taskType,
                                                     SensorTaskNotification dto) {
        // Without a type the payload cannot be parsed, so it stays null and validate reports the
        // null type instead.
        if (taskType == null)
            return null;

        var sensorRequest = taskType.payloadFromDto(new JsonMap(dto.payload()));

        if (sensorRequest instanceof ExecLocalRequest execLocalRequest) {
            // A local exec request is rebuilt from the parsed one with an extra map entry,
            // SAYMON_ENTITY_ID set to the entity id.
            return new ExecLocalRequest(execLocalRequest, Map.of("SAYMON_ENTITY_ID", dto.entityId()));
        }

        return sensorRequest;
    }

    public TaskValidationResult validate() {
        var validator = new Validator();
        // Copied into an ArrayList so that payload violations can be appended.
        List<ConstraintViolation> violations = new ArrayList<>(validator.validate(this));

        if (payload != null) {
            violations.addAll(validator.validate(payload));
        }

        if (!violations.isEmpty()) {
            // The task's and the payload's violations go into one message via the list's toString.
            return TaskValidationResult.error(violations.toString());
        }

        return TaskValidationResult.ok();
    }

    public String getId() {
        // Tasks for the same entity id and type share an id, such as "42-host", whatever their
        // task type or period.
        return entityId + "-" + entityType;
    }

    @Override
    public String toString() {
        // The payload is left out of this text.
        return "SensorTask{" +
                "type=" + type +
                ", entityId='" + entityId + '\'' +
                ", entityType='" + entityType + '\'' +
                ", period=" + period +
                ", statOperators=" + statOperators +
                ", requestId=" + requestId +
                '}';
    }
}

/*
 * Builds the result message an agent sends after running a sensor task, carrying either readings
 * or an error. The factories copy entity, type and period from the SensorTask, stamp the current
 * time in milliseconds, and take the version and commit from optional build metadata. Calling
 * headers() writes the agent id and a version header into the stored TaskResultHeaders object
 * before returning it, so reading the headers changes them as a side effect.
 */
package net.ixrelia.saymon.agent.backend.message;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;

import net.ixrelia.saymon.agent.config.BuildMetadata;
import net.ixrelia.saymon.agent.handler.TaskResultHeaders;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTask;

import org.jetbrains.annotations.Nullable;

public record SensorTaskResult(
        long timestamp,
        @NonNull String entityId,
        @NonNull String entityType,
        @NonNull String taskType,
        long period,
        @NonNull String agentId,
        @Nullable String agentVersion,
        @Nullable String agentBuild,
        @NonNull Object payload,
        @Nullable SensorError sensorError,
        TaskResultHeaders headers) {

    /**
     * Joins version and build with a dash, filling in 0.0.0 and 0 when either is missing; for
     * example, version 1.4.2 with no build gives 1.4.2-0.
     */
    private String versionHeader() {
        return Optional.ofNullable(agentVersion).orElse("0.0.0")
                .concat("-")
                .concat(Optional.ofNullable(agentBuild).orElse("0"));
    }

    /**
     * Unlike error, this dereferences task.type() and task.period() directly, so both must be
     * non-null here; the sensorError component is left null for readings.
     */
    public static SensorTaskResult readings(SensorTask task, String agentId, @Nullable BuildMetadata build, Object readings, TaskResultHeaders headers) {
        Objects.requireNonNull(task, "task could not be null");
        return new SensorTaskResult(
                System.currentTimeMillis(),
                task.entityId(),
                task.entityType(),
                task.type().toString(),
                task.period().toMillis(),
                agentId,
                build != null ? build.version().toString() : null,
                build != null ? build.commit() : null,
                readings,
                null,
                headers
        );
    }

    /**
     * Sends the result metadata as the payload with a new TaskResultHeaders object instead of one
     * supplied by the caller.
     */
    public static SensorTaskResult metadata(SensorTask task, String agentId, @Nullable BuildMetadata build, ResultMetadata metadata) {
        return readings(task, agentId, build, Objects.requireNonNull(metadata, "metadata could not be null"), new TaskResultHeaders());
    }

    /**
     * Falls back to an empty type string and a zero period when the task lacks them, and uses an
     * empty map as the payload so the non-null payload component is satisfied.
     */
    public static SensorTaskResult error(SensorTask task, String agentId, @Nullable BuildMetadata build, Throwable cause, @Nullable Integer errorCode, TaskResultHeaders headers) {
        Objects.requireNonNull(task, "task could not be null");
        // A task whose type is unknown or blank has neither type nor default period.
        return new SensorTaskResult(
                System.currentTimeMillis(),
                task.entityId(),
                task.entityType(),
                Objects.toString(task.type(), ""),
                task.period() != null ? task.period().toMillis() : 0,
                agentId,
                build != null ? build.version().toString() : null,
                build != null ? build.commit() : null,
                Collections.emptyMap(),
                new SensorError(cause, errorCode),
                headers
        );
    }

    public TaskResultHeaders headers() {
        headers.put("agentId", agentId);
        headers.put("version", versionHeader());
        return headers;
    }

    public record SensorError(String exceptionClass, String message, @Nullable Integer errorCode) {

        /**
         * Keeps the cause's fully qualified class name and its message, which may be null; a null
         * cause throws NullPointerException.
         */
        private SensorError(Throwable cause, @Nullable Integer errorCode) {
            this(Objects.requireNonNull(cause, "cause could not be null").getClass().getName(), cause.getMessage(), errorCode);
        }

    }

}

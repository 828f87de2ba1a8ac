/*
 * Pairs the failure cause with the partly built SensorTask, so callers can still tell which entity
 * failed.
 */
package net.ixrelia.saymon.agent.task;

import net.ixrelia.saymon.agent.sensor.SensorException;

import org.jetbrains.annotations.NotNull;

public class CreateTaskException extends SensorException {
    private final SensorTask task;

    public CreateTaskException(@NotNull Throwable cause, SensorTask task) {
        super(cause);
        this.task = task;
    }

    public SensorTask getTask() {
        return task;
    }
}

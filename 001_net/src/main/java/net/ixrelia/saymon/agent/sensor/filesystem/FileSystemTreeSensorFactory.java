/*
 * Spring component that creates a new FileSystemTreeSensor for each fileSystemTree task request.
 * Although the parameter is marked @Nullable, a null request fails at once with the
 * NullPointerException thrown by Objects.requireNonNull.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.util.Objects;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class FileSystemTreeSensorFactory implements SensorFactory<FileSystemTreeRequest> {

    @Override
    public Sensor createSensor(@Nullable FileSystemTreeRequest payload) {
        return new FileSystemTreeSensor(Objects.requireNonNull(payload));
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.fileSystemTree;
    }
}

/*
 * Spring component that builds a MountedFileSystemSensor for each hdd task request, giving it the
 * OSRuntime injected through the constructor. Each call returns a new sensor, so the mount-point
 * samples a sensor keeps last only as long as that sensor instance.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.util.Objects;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class MountedFileSystemSensorFactory implements SensorFactory<MountedFileSystemRequest> {
    private final OSRuntime osRuntime;

    @Override
    public Sensor createSensor(@Nullable MountedFileSystemRequest payload) {
        // A null request fails immediately with NullPointerException, whatever the @Nullable
        // annotation says.
        return new MountedFileSystemSensor(Objects.requireNonNull(payload), osRuntime);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.hdd;
    }

    public MountedFileSystemSensorFactory(OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }
}

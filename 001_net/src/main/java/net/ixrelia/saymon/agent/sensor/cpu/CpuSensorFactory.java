/*
 * Spring component serving the cpu task type. Each sensor it creates takes its own baseline tick
 * snapshot from the shared OSRuntime, and the payload is ignored.
 */
package net.ixrelia.saymon.agent.sensor.cpu;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class CpuSensorFactory implements SensorFactory<Void> {

    private final OSRuntime runtime;

    @Override
    public Sensor createSensor(@Nullable Void payload) {
        // A new instance per call, so two sensors never share a tick baseline.
        return new CpuInformationSensor(runtime);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.cpu;
    }

    public CpuSensorFactory(OSRuntime runtime) {
        this.runtime = runtime;
    }
}

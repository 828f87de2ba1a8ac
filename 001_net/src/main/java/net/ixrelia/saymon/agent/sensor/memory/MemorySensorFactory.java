/*
 * Spring component that builds a MemorySensor for tasks of type ram, passing each one the OS
 * runtime it was constructed with.
 */
package net.ixrelia.saymon.agent.sensor.memory;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class MemorySensorFactory implements SensorFactory<Void> {

    @Override
    public MemorySensor createSensor(@Nullable Void payload) {
        return new MemorySensor(runtime);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.ram;
    }

    private final OSRuntime runtime;

    public MemorySensorFactory(OSRuntime runtime) {
        this.runtime = runtime;
    }
}

/*
 * Spring component that serves the RAM task type with a memory sensor, ignoring its Void payload,
 * and builds the result metadata from the MemorySensorReading fields.
 */
package net.ixrelia.saymon.agent.sensor.memory;

import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.dto.result.MemorySensorReading;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Мониторинг состояния подсистем памяти.
 */
@Component
public class MemorySensorFactory extends BaseSensorFactory<Void> {

    @Override
    public Sensor createSensor(@Nullable Void payload) {
        // Each call builds a new stateless sensor over the proxy supplied by the base factory.
        return new MemorySensor(getSigarProxy());
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.RAM;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(MemorySensorReading.class));
    }
}

/*
 * Spring component serving the configFile task type; it builds one configuration-file sensor per
 * request and hands each one the shared injected ObjectMapper.
 */
package net.ixrelia.saymon.agent.sensor.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationFileSensorFactory implements SensorFactory<ConfigurationRequest> {

    private final ObjectMapper objectMapper;

    @Override
    public Sensor createSensor(@Nullable ConfigurationRequest payload) {
        // The payload must not be null; the assert checks this only when assertions are enabled.
        assert payload != null;
        return new ConfigurationFileSensor(payload, objectMapper);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.configFile;
    }

    public ConfigurationFileSensorFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }
}

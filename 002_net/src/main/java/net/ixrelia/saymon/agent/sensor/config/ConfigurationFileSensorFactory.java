/*
 * Spring component that serves CONFIG_FILE tasks by wrapping each payload in a
 * ConfigurationFileSensor that shares the injected Gson. The metadata it publishes comes from that
 * sensor's reading class.
 */
package net.ixrelia.saymon.agent.sensor.config;

import com.google.common.base.Optional;
import com.google.gson.Gson;

import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.ConfigurationPayload;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationFileSensorFactory extends BaseSensorFactory<ConfigurationPayload> {
    @Autowired
    private Gson gson;

    @Override
    public Sensor createSensor(@Nullable final ConfigurationPayload payload) {
        // The assert runs only with Java assertions enabled. Otherwise a null payload is passed on
        // and fails when the sensor calls getPath on it.
        assert payload != null;
        return new ConfigurationFileSensor(payload, gson);
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.CONFIG_FILE;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(ConfigurationFileSensor.SensorReading.class));
    }
}

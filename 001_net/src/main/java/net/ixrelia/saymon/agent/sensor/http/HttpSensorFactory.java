/*
 * Spring component registered for the httpRequest task type. Each call wraps the payload in a new
 * HttpSensor, and a null payload throws NullPointerException.
 */
package net.ixrelia.saymon.agent.sensor.http;

import java.util.Objects;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class HttpSensorFactory implements SensorFactory<HttpSensorRequest> {
    @Override
    public Sensor createSensor(@Nullable HttpSensorRequest payload) {
        return new HttpSensor(Objects.requireNonNull(payload));
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.httpRequest;
    }
}

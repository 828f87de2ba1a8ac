/*
 * Spring component that builds a JMXSensor for tasks of type jmx.
 */
package net.ixrelia.saymon.agent.sensor.jmx;

import java.util.Objects;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
public class JMXSensorFactory implements SensorFactory<JMXRequest> {

    @Override
    public Sensor createSensor(JMXRequest jmxRequest) {
        // A null request fails fast here instead of later inside getReadings.
        return new JMXSensor(Objects.requireNonNull(jmxRequest, "jmxPayload could not be null"));
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.jmx;
    }
}

/*
 * Spring component that serves the prometheus task type by wrapping each request in a new
 * PrometheusSensor.
 */
package net.ixrelia.saymon.agent.sensor.prom;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
public class PrometheusSensorFactory implements SensorFactory<PrometheusRequest> {

    @Override
    public Sensor createSensor(PrometheusRequest payload) {
        // Each call returns a fresh sensor, and with it a fresh HTTP client.
        return new PrometheusSensor(payload);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.prometheus;
    }
}

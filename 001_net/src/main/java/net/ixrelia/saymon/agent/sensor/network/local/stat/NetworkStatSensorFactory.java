/*
 * Spring component that builds a NetworkStatSensor for the networkStat task type, passing in the
 * injected OSRuntime.
 */
package net.ixrelia.saymon.agent.sensor.network.local.stat;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
public class NetworkStatSensorFactory implements SensorFactory<Void> {

    private final OSRuntime runtime;

    @Override
    public synchronized Sensor createSensor(Void payload) {
        return new NetworkStatSensor(runtime);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.networkStat;
    }

    public NetworkStatSensorFactory(OSRuntime runtime) {
        this.runtime = runtime;
    }
}

package net.ixrelia.saymon.agent.sensor.network.local.port;

import java.util.Optional;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
@Deprecated
public class LocalNetworkPortSensorFactory implements
        SensorFactory<LocalNetworkPortRequest> {

    @Override
    public Sensor createSensor(LocalNetworkPortRequest payload) {
        // The sensor reports metadata for LocalPortSensorReading but every read fails, so callers
        // get a schema with no data.
        return new Sensor() {
            @Override
            public Optional<ResultMetadata> getResultMetadata() {
                return Optional.of(ResultMetadata.fromClass(LocalPortSensorReading.class));
            }

            @Override
            public Object getReadings() throws SensorException {
                // Always throws; this sensor never yields readings.
                throw new SensorException("Sensor 'localPort' is not implemented and will be removed.");
            }
        };
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.localNetworkPort;
    }

    /**
     * Injected and held but not read by any method here.
     */
    private final OSRuntime osRuntime;

    public LocalNetworkPortSensorFactory(OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }
}

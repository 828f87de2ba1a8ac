/*
 * Spring component that builds a TCP or UDP port sensor for remote network port tasks, choosing
 * the sensor class from the request's protocol.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class RemoteNetworkPortSensorFactory implements SensorFactory<RemoteNetworkPortRequest> {

    @Override
    public Sensor createSensor(@Nullable RemoteNetworkPortRequest payload) {
        // A null payload is not expected here; the assert only takes effect when assertions are
        // enabled.
        assert payload != null;

        // Upper-casing makes the match case-insensitive, so "tcp" also selects the TCP sensor; any
        // other protocol throws.
        String protocol = payload.getProtocol().toUpperCase();
        if ("TCP".equals(protocol)) {
            return new RemotePortTcpSensor(payload);
        } else if ("UDP".equals(protocol)) {
            return new RemotePortUdpSensor(payload);
        } else {
            throw new IllegalStateException("Unknown protocol.");
        }
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.remoteNetworkPort;
    }

}

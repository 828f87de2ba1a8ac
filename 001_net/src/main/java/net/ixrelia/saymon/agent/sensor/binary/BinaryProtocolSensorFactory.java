/*
 * Spring component that picks the TCP or UDP binary-protocol sensor for a request, based on the
 * request's transport.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;
import net.sf.oval.constraint.exclusion.Nullable;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

@Component
public class BinaryProtocolSensorFactory implements SensorFactory<BinaryProtocolRequest> {

    @Override
    public Sensor createSensor(@Nullable final BinaryProtocolRequest payload) {
        assert payload != null;

        // The transport is upper-cased before comparing, so tcp and Tcp both select TCP; any other
        // value throws IllegalStateException.
        final String transportUpper = payload.getTransport().toUpperCase();

        if ("TCP".equals(transportUpper)) {
            return new BinaryProtocolTcpSensor(Validate.notNull(payload));
        } else if ("UDP".equals(transportUpper)) {
            return new BinaryProtocolUdpSensor(Validate.notNull(payload));
        } else {
            throw new IllegalStateException("Unknown protocol: " + transportUpper);
        }
    }

    @Override
    public SensorTaskType getTaskType() {
        // Tells callers which task type this factory serves, the binaryProtocol one.
        return SensorTaskType.binaryProtocol;
    }
}

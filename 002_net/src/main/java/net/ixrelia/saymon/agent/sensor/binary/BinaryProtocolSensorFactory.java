/*
 * Spring component that turns a binary-protocol payload into a TCP or UDP sensor, chosen by the
 * payload's transport. It passes along the injected Gson, which each sensor uses to parse its
 * field layouts, and it reports the binary-protocol task type with no result metadata.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.google.common.base.Optional;
import com.google.gson.Gson;

import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.BinaryProtocolPayload;
import net.sf.oval.constraint.exclusion.Nullable;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BinaryProtocolSensorFactory extends BaseSensorFactory<BinaryProtocolPayload> {

    @Autowired
    private Gson gson;

    @Override
    public Sensor createSensor(@Nullable final BinaryProtocolPayload payload) {
        assert payload != null;
        // The transport is compared upper-cased, so "tcp" and "Tcp" both select the TCP sensor.
        // Any other value, such as "http", ends in IllegalStateException naming the upper-cased
        // value.
        String transportUpper = payload.getTransport().toUpperCase();
        if ("TCP".equals(transportUpper)) {
            return new BinaryProtocolTcpSensor(Validate.notNull(payload), gson);
        } else if ("UDP".equals(transportUpper)) {
            return new BinaryProtocolUdpSensor(Validate.notNull(payload), gson);
        } else {
            throw new IllegalStateException("Unknown protocol: " + transportUpper);
        }
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.BINARY_PROTOCOL;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.absent();
    }

}

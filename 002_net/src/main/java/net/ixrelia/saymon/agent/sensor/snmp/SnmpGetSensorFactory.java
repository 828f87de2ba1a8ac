/*
 * Spring component that supplies a new SnmpGetSensor for each SNMP_GET payload and advertises no
 * result metadata, because the result keys are the OIDs requested.
 */
package net.ixrelia.saymon.agent.sensor.snmp;

import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.SnmpPayload;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class SnmpGetSensorFactory extends BaseSensorFactory<SnmpPayload> {
    @Override
    public Sensor createSensor(@Nullable SnmpPayload payload) {
        // Validate.notNull throws NullPointerException on a null payload, so a sensor never holds
        // a null payload.
        return new SnmpGetSensor(Validate.notNull(payload));
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.SNMP_GET;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.absent();
    }
}

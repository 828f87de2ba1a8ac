/*
 * Spring component that maps the JMX task type to a JmxSensor and reports no result metadata; the
 * readings are maps keyed by attribute or MBean name, with no reading class.
 */
package net.ixrelia.saymon.agent.sensor.jmx;

import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.JmxPayload;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class JmxSensorFactory extends BaseSensorFactory<JmxPayload>
{
    @Override
    public Sensor createSensor(@Nullable JmxPayload jmxPayload)
    {
        // Validate.notNull throws NullPointerException for a null payload despite @Nullable.
        return new JmxSensor(Validate.notNull(jmxPayload));
    }

    @Override
    public AgentTaskType getTaskType()
    {
        return AgentTaskType.JMX;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata()
    {
        return Optional.absent();
    }
}

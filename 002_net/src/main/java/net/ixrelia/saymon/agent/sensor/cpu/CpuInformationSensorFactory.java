/*
 * Spring component for CPU tasks that chooses the sensor by operating system. Unix gets
 * UnixCpuInformationSensor, Windows gets WindowsCpuInformationSensor, and any other system gets a
 * NotImplementedException. The payload type is Void, so nothing from the task shapes the sensor.
 */
package net.ixrelia.saymon.agent.sensor.cpu;

import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.dto.result.CpuInformationSensorReading;
import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class CpuInformationSensorFactory extends BaseSensorFactory<Void> {
    @Override
    public Sensor createSensor(@Nullable final Void payload) {
        final OperatingSystem operatingSystem = getOperatingSystem();


        // Unix is tested first, so a system that reports both flags gets the Unix sensor.
        if (operatingSystem.isUnix()) {
            return new UnixCpuInformationSensor(getSigarProxy());
        } else if (operatingSystem.isWindows()) {
            // The Windows sensor keeps its load samples per instance, so its averages build up
            // only across calls on the same sensor.
            return new WindowsCpuInformationSensor(getOperatingSystem(), getSigarProxy());
        }
        throw new NotImplementedException("CPU sensor for OS " + operatingSystem + " is not implemented");
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.CPU;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(CpuInformationSensorReading.class));
    }
}

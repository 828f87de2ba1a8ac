/*
 * Spring component that builds the CPU information sensor for the host OS reported by OSRuntime.
 * It also declares the CPU task type and result metadata taken from CpuInformationSensorReading.
 */
package net.ixrelia.saymon.agent.sensor.cpu;

import java.util.Optional;

import net.ixrelia.saymon.agent.dto.result.CpuInformationSensorReading;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class CPUInformationSensorFactory implements SensorFactory<Void> {

	private final OSRuntime osRuntime;

	public CPUInformationSensorFactory(OSRuntime osRuntime) {
		this.osRuntime = osRuntime;
	}

	@Override
	public Sensor createSensor(@Nullable Void payload) {

		final OperatingSystem operatingSystem = osRuntime.operatingSystem();

		// Unix is checked before Windows, so an OS reporting both gets the Unix sensor. Both
		// sensors read through the runtime's Sigar proxy, and the payload is ignored.
		if (operatingSystem.isUnix()) {
			return new UnixCpuInformationSensor(osRuntime.sigarProxy());
		} else if (operatingSystem.isWindows()) {
			return new WindowsCpuInformationSensor(osRuntime.operatingSystem(), osRuntime.sigarProxy());
		}

		// Any other OS fails at sensor creation with NotImplementedException rather than getting a
		// null sensor.
		throw new NotImplementedException("CPU sensor for OS " + operatingSystem + " is not implemented");
	}

	@Override
	public SensorTaskType getTaskType() {
		return SensorTaskType.CPU;
	}

	@Override
	public Optional<ResultMetadata> getResultMetadata() {
		// The metadata is derived from the reading class, not from whichever sensor the OS
		// selects.
		return Optional.of(ResultMetadata.fromClass(CpuInformationSensorReading.class));
	}
}

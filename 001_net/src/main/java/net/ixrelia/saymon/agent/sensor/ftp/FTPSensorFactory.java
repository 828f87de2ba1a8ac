/*
 * Spring component that turns an FTP task request into an FTPSensor, registered under the ftp task
 * type.
 */
package net.ixrelia.saymon.agent.sensor.ftp;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class FTPSensorFactory implements SensorFactory<FTPRequest> {

	@Override
	public Sensor createSensor(@Nullable FTPRequest ftpRequest) {
		// Validate.notNull throws NullPointerException on a null request instead of building a
		// sensor.
		return new FTPSensor(Validate.notNull(ftpRequest));
	}

	@Override
	public SensorTaskType getTaskType() {
		return SensorTaskType.ftp;
	}

}

/*
 * Spring-registered factory for the process info task. It builds a ProcessInfoSensor from the
 * SigarGuard supplied by the base class and the payload's process query. It also publishes result
 * metadata derived from ProcessInfoSensorReading.
 */
package net.ixrelia.saymon.agent.sensor.process;

import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.dto.result.ProcessInfoSensorReading;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.ProcessInfoPayload;

import org.springframework.stereotype.Component;

@Component
public class ProcessInfoSensorFactory extends BaseSensorFactory<ProcessInfoPayload> {

  @Override
  public Sensor createSensor(ProcessInfoPayload payload) {
    // A blank or null query makes the sensor constructor throw, so a bad payload fails here rather
    // than at reading time.
    return new ProcessInfoSensor(getSigarGuard(), payload.getProcessQuery());
  }

  @Override
  public AgentTaskType getTaskType() {
    return AgentTaskType.PROCESS_INFO;
  }

  @Override
  public Optional<ResultMetadata> getResultMetadata() {
    return Optional.of(ResultMetadata.fromClass(ProcessInfoSensorReading.class));
  }

}

/*
 * Builds the sensor for a remote network port task, choosing a TCP or UDP probe from the payload's
 * protocol, and reports the task type it serves. It declares no result metadata. Its nested
 * reading class is the result type that both probes fill in.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.RemoteNetworkPortPayload;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class RemoteNetworkPortSensorFactory extends BaseSensorFactory<RemoteNetworkPortPayload> {

  @Override
  public Sensor createSensor(@Nullable RemoteNetworkPortPayload taskConfig) {
    // This only checks when assertions are enabled; otherwise a null payload fails with a
    // NullPointerException on the next line.
    assert taskConfig != null;

    // Uppercasing makes the match case-insensitive, so "tcp" and "Udp" both work; any other value,
    // such as "SCTP", falls through to the exception below.
    String protocol = taskConfig.getProtocol().toUpperCase();
    if ("TCP".equals(protocol)) {
      return new RemotePortTcpSensor(taskConfig);
    } else if ("UDP".equals(protocol)) {
      return new RemotePortUdpSensor(taskConfig);
    }
    throw new IllegalStateException("Unknown protocol.");
  }

  @Override
  public AgentTaskType getTaskType() {
    return AgentTaskType.REMOTE_NETWORK_PORT;
  }

  @Override
  public Optional<ResultMetadata> getResultMetadata() {
    return Optional.absent();
  }

  /**
   * Both probes fill this: success is always set, errorMessage only on failure, and responseText
   * only when a reply arrived; unset fields stay null.
   */
  public static class RemotePortSensorReading implements BaseSensorReading {
    public boolean success;
    public String errorMessage;
    public String responseText;

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
        .add("success", success)
        .add("errorMessage", errorMessage)
        .add("responseText", responseText)
        .toString();
    }
  }
}

/*
 * Checks whether a local port is in use for the protocol and port given in the task payload.
 * createSensor returns an anonymous sensor that captures that payload. Each getReadings call asks
 * Sigar for the owning process id and, for TCP only, the listen address, and fills one
 * LocalPortSensorReading. The metadata published for this task comes from the same reading class.
 */
package net.ixrelia.saymon.agent.sensor.network.local.port;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.LocalNetworkPortPayload;

import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarFileNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class LocalNetworkPortSensorFactory extends BaseSensorFactory<LocalNetworkPortPayload> {

    @Override
    public Sensor createSensor(final LocalNetworkPortPayload payload) {
        return new Sensor() {

            @Override
            public BaseSensorReading getReadings() throws SensorException {
                try {
                    final LocalPortSensorReading sensorReading = new LocalPortSensorReading();

                    // The protocol is lowercased before both the Sigar call and the TCP check, so
                    // "TCP" and "tcp" behave alike.
                    final String protocolLc = payload.getProtocol().toLowerCase();
                    final long pid = getSigarProxy().getProcPort(protocolLc, String.valueOf(payload.getPort()));

                    // A pid of zero or below leaves success false and processId null.
                    if (pid > 0) {
                        sensorReading.success = true;
                        sensorReading.processId = pid;
                    }

                    if ("tcp".equals(protocolLc)) {
                        try {
                            // Success is set here independently of the pid check, so a listen
                            // address found on its own marks the port as in use.
                            sensorReading.listenAddress = getSigarProxy().getNetListenAddress(payload.getPort());
                            sensorReading.success = true;
                        } catch (SigarFileNotFoundException ignored) {
                            // it's ok, no listen address
                        }
                    }

                    return sensorReading;
                } catch (SigarException ex) {
                    throw new SensorException(ex);
                }
            }
        };
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.LOCAL_NETWORK_PORT;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(LocalPortSensorReading.class));
    }

    /**
     * The sensor above and ResultMetadata.fromClass read these public fields directly. Only
     * processId carries an annotation, so listenAddress gets no metadata entry.
     */
    public static class LocalPortSensorReading implements BaseSensorReading {

        public boolean success;

        public String listenAddress;   // good for TCP

        @Type(ResultFieldMetadata.Type.ID)
        public Long processId;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("success", success)
                    .add("listenAddress", listenAddress)
                    .add("processId", processId)
                    .toString();
        }
    }
}

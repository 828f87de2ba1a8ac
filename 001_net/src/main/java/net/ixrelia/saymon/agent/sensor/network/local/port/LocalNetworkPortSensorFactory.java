/*
 * Builds sensors that report whether a local port is bound for a requested protocol by scanning
 * the OS connection table, which OSHI supplies through the injected runtime. Each getReadings call
 * reads the table afresh and stops at the first matching entry, filling the success flag, the
 * address and the owning process. With no match it returns a reading whose success is false and
 * whose other fields are null. The result metadata is built from the fields of the reading class.
 */
package net.ixrelia.saymon.agent.sensor.network.local.port;

import com.google.common.net.HostAndPort;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

import oshi.software.os.InternetProtocolStats;

@Component
public class LocalNetworkPortSensorFactory implements
        SensorFactory<LocalNetworkPortRequest> {

    @Override
    public Sensor createSensor(LocalNetworkPortRequest payload) {
        return new Sensor() {
            @Override
            public Optional<ResultMetadata> getResultMetadata() {
                return Optional.of(ResultMetadata.fromClass(LocalPortSensorReading.class));
            }

            @Override
            public Object getReadings() throws SensorException {
                // OSHI types are tcp4/tcp6/udp4/udp6; Java sockets show as tcp6/udp6 even when
                // bound to IPv4. A TCP port counts only in LISTEN, a UDP one whenever bound.
                var reading = new LocalPortSensorReading();
                // The lowercased protocol is matched as a prefix of the connection type, so "tcp"
                // accepts both tcp4 and tcp6 entries.
                String protocol = payload.getProtocol().toLowerCase();
                for (InternetProtocolStats.IPConnection c : osRuntime.systemInfo().getOperatingSystem()
                        .getInternetProtocolStats().getConnections()) {
                    if (c.getType().startsWith(protocol) && c.getLocalPort() == payload.getPort()
                            && (protocol.equals("udp") || c.getState() == InternetProtocolStats.TcpState.LISTEN)) {
                        try {
                            reading.listenAddress = HostAndPort.fromParts(
                                    InetAddress.getByAddress(c.getLocalAddress()).getHostAddress(), c.getLocalPort()).toString();
                        } catch (UnknownHostException e) {
                            // getByAddress fails only when the address array has an illegal
                            // length, and this aborts the whole reading.
                            throw new SensorException(e);
                        }
                        reading.success = true;
                        // OSHI gives -1 when the owner is unknown.
                        reading.processId = c.getowningProcessId() >= 0 ? (long) c.getowningProcessId() : null;
                        // Only the first matching connection is reported, even if the port is
                        // bound on several addresses.
                        break;
                    }
                }
                return reading;
            }
        };
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.localNetworkPort;
    }

    /**
     * Source of the connection table the sensor reads.
     */
    private final OSRuntime osRuntime;

    public LocalNetworkPortSensorFactory(OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }
}

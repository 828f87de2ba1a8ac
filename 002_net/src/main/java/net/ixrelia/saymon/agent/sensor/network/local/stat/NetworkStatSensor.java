/*
 * Reports each interface's configuration, byte counters and transfer rates, computing the rates
 * against the counters kept from the previous call. The instance is stateful: statMap and
 * lastStatTimestamp carry over between getReadings calls, so rates come out only when the same
 * instance is polled repeatedly, as NetworkStatSensorFactory arranges per thread. A failure while
 * listing interfaces aborts the whole call, while a failure on one interface only drops that
 * interface.
 */
package net.ixrelia.saymon.agent.sensor.network.local.stat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NetworkStatSensor implements Sensor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SigarProxy sigarProxy;

    /**
     * Holds the last NetInterfaceStat for each interface name and is replaced on every successful
     * read.
     */
    private final Map<String, NetInterfaceStat> statMap = new HashMap<String, NetInterfaceStat>();

    /**
     * Starts at 0, so the first interval is huge, but no interface has a previous stat on that
     * call and every rate comes out 0.
     */
    private long lastStatTimestamp;

    NetworkStatSensor(SigarProxy sigarProxy) {
        this.sigarProxy = sigarProxy;
    }

    @Override
    public Map<String, BaseSensorReading> getReadings() throws SensorException {
        final long now = System.currentTimeMillis();
        // The interval is truncated to whole seconds, so 2999 ms counts as 2 and anything under
        // 1000 ms counts as 0, which forces zero rates below.
        final long secondsPassed = TimeUnit.MILLISECONDS.toSeconds(now - lastStatTimestamp);
        try {
            final String[] ifaceList = sigarProxy.getNetInterfaceList();
            final Map<String, BaseSensorReading> readings = new HashMap<String, BaseSensorReading>(ifaceList.length);

            for (String iface : ifaceList) {
                try {
                    final NetworkStatSensorFactory.InterfaceSensorReading reading = new NetworkStatSensorFactory.InterfaceSensorReading();

                    final NetInterfaceStat stat = sigarProxy.getNetInterfaceStat(iface);
                    final NetInterfaceConfig config = sigarProxy.getNetInterfaceConfig(iface);

                    reading.name = config.getName();
                    reading.type = config.getType();
                    reading.address = config.getAddress();
                    reading.netmask = config.getNetmask();
                    reading.broadcast = config.getBroadcast();
                    reading.hwaddr = config.getHwaddr();
                    reading.flags = config.getFlags();
                    reading.metric = config.getMetric();
                    reading.mtu = config.getMtu();
                    reading.description = config.getDescription();
                    reading.txBytes = stat.getTxBytes();
                    reading.rxBytes = stat.getRxBytes();

                    // Previous counters are keyed by interface name, so interfaces sharing a
                    // hardware address, such as several with an all-zero one, keep their own.
                    final NetInterfaceStat prevStat = statMap.get(iface);
                    if (prevStat != null && secondsPassed > 0) {
                        // Taking the absolute difference means a counter that went from 500 to 200
                        // still yields 300. For example, 3000 bytes over 2 seconds gives a rate of
                        // 1500.
                        final long bytesSent = Math.abs(stat.getTxBytes() - prevStat.getTxBytes());
                        final long bytesReceived = Math.abs(stat.getRxBytes() - prevStat.getRxBytes());
                        reading.outgoingBytesPerSecond = bytesSent / secondsPassed;
                        reading.incomingBytesPerSecond = bytesReceived / secondsPassed;
                    } else {
                        reading.outgoingBytesPerSecond = 0L;
                        reading.incomingBytesPerSecond = 0L;
                    }
                    statMap.put(iface, stat);
                    // Readings are keyed by the configured name, while statMap is keyed by the
                    // listed interface name.
                    readings.put(config.getName(), reading);

                } catch (SigarException e) {
                    logger.warn("Failed to handle interface {}: {}", iface, ExceptionUtils.getRootCauseMessage(e));
                }
            }
            // Updated only after the loop completes, so a listing failure leaves the previous
            // timestamp in place.
            lastStatTimestamp = now;
            return readings;
        } catch (SigarException e) {
            throw new SensorException(e);
        }
    }
}

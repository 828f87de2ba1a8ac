/*
 * Returns one reading per network interface on each getReadings call. The InterfaceSample for each
 * interface name is kept in persistentItems between calls. Each call first refreshes the samples
 * it already holds. It then creates and collects samples for newly listed interfaces, drops
 * samples for interfaces no longer listed, and asks each remaining sample for its reading. An
 * error on a single interface is logged and skipped; any other failure becomes a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.network.local.stat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;

import oshi.hardware.NetworkIF;

@Slf4j
class NetworkStatSensor implements Sensor {

    /**
     * Keyed by interface name and owned by this sensor instance, so the samples survive from one
     * getReadings call to the next.
     */
    private final Map<String, InterfaceSample> persistentItems = new ConcurrentHashMap<>();
    private final OSRuntime runtime;

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(InterfaceSensorReading.class));
    }

    @Override
    public Map<String, InterfaceSensorReading> getReadings() throws SensorException {
        try {
            var readings = new HashMap<String, InterfaceSensorReading>();
            var ifaceList = this.runtime.systemInfo().getHardware().getNetworkIFs();

            // Copied before any new entries are added, so after removeAll it holds only names that
            // were tracked before this call and are now missing.
            var existKeys = new HashSet<>(persistentItems.keySet());
            var currentKeys = new HashSet<String>();

            // Runs before new samples are added, so a new interface is collected only once on its
            // first call, by createInterfaceSample.
            for (var sample : persistentItems.values()) {
                try {
                    sample.collect();
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }

            for (var networkIF : ifaceList) {
                try {
                    // If createInterfaceSample throws, nothing is stored and the name is not added
                    // to currentKeys. The next call tries again.
                    persistentItems.computeIfAbsent(networkIF.getName(), (k) -> createInterfaceSample(networkIF));
                    currentKeys.add(networkIF.getName());
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }

            // drop samples of interfaces that are gone
            existKeys.removeAll(currentKeys);
            existKeys.forEach(persistentItems::remove);

            for (var key : persistentItems.keySet()) {
                try {
                    readings.put(key, persistentItems.get(key).getReading());
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }
            
            // Empty when no interface produced a reading.
            return readings;
        } catch (Exception e) {
            throw new SensorException(e);
        }
    }

    private InterfaceSample createInterfaceSample(NetworkIF networkIF) {
        var item = new InterfaceSample(networkIF);
        item.collect();
        return item;
    }

    public NetworkStatSensor(OSRuntime runtime) {
        this.runtime = runtime;
    }
}

/*
 * Reads physical memory and swap figures through a SigarProxy and returns three readings keyed by
 * the memory type names MEM, SWAP and TOTAL. The sensor keeps no state besides the proxy, so every
 * getReadings call queries fresh values, and TOTAL is derived by adding the MEM and SWAP figures
 * gathered in that same call. Sigar failures are rethrown as SensorException.
 */
package net.ixrelia.saymon.agent.sensor.memory;

import java.util.HashMap;
import java.util.Map;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.dto.result.MemorySensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.Validate;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.Swap;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MemorySensor implements Sensor {

    private static final Logger logger = LoggerFactory.getLogger(MemorySensor.class);

    private final SigarProxy sigarProxy;

    /**
     * Validate.notNull throws NullPointerException when the proxy is null, so a sensor cannot be
     * built without one.
     */
    MemorySensor(@NotNull SigarProxy sigarProxy) {
        this.sigarProxy = Validate.notNull(sigarProxy);
    }

    /**
     * @return Map where Key - name of memory type
     */
    @Override
    @NotNull
    public Map<String, BaseSensorReading> getReadings() throws SensorException {
        logger.trace("Gather memory information.");
        try {
            // Capacity 3 matches the three entries put below.
            final Map<String, BaseSensorReading> sensorReading = new HashMap<String, BaseSensorReading>(3);

            final Mem memory = sigarProxy.getMem();
            final MemorySensorReading memoryData = new MemorySensorReading();
            final long memoryTotal = memory.getTotal();
            final long memoryUsed = memory.getActualUsed();
            final long memoryAvailable = memory.getActualFree();
            // The memory percent is taken from Sigar as is, while the swap and total percents are
            // computed here.
            final double memoryPercent = memory.getUsedPercent();
            memoryData.setMemoryType(MemorySensorReading.MemoryType.MEM);
            memoryData.setBytesTotal(memoryTotal);
            memoryData.setBytesUsed(memoryUsed);
            memoryData.setBytesAvailable(memoryAvailable);
            memoryData.setPercentUsed(memoryPercent);
            sensorReading.put(MemorySensorReading.MemoryType.MEM.name(), memoryData);

            final Swap swap = sigarProxy.getSwap();
            final MemorySensorReading swapData = new MemorySensorReading();
            final long swapTotal = swap.getTotal();
            final long swapUsed = swap.getUsed();
            final long swapAvailable = swap.getFree();
            // The guard keeps a host without swap from dividing by zero, since a total of 0 yields
            // 0.0. Otherwise 1.0 forces floating-point division, so 512 used of 2048 gives 25.0.
            final double swapPercent = (swapTotal > 0) ? 1.0 * swapUsed / swapTotal * 100 : 0.0;
            swapData.setMemoryType(MemorySensorReading.MemoryType.SWAP);
            swapData.setBytesTotal(swapTotal);
            swapData.setBytesUsed(swapUsed);
            swapData.setBytesAvailable(swapAvailable);
            swapData.setPercentUsed(swapPercent);
            sensorReading.put(MemorySensorReading.MemoryType.SWAP.name(), swapData);

            // Sums the two readings above: 8 GiB of memory with 2 GiB used plus 2 GiB of swap with
            // 1 GiB used gives 10 GiB total, 3 GiB used and 30.0 percent.
            final MemorySensorReading totalData = new MemorySensorReading();
            totalData.setMemoryType(MemorySensorReading.MemoryType.TOTAL);
            totalData.setBytesTotal(memoryTotal + swapTotal);
            totalData.setBytesUsed(memoryUsed + swapUsed);
            totalData.setBytesAvailable(memoryAvailable + swapAvailable);
            totalData.setPercentUsed((1.0 * totalData.getBytesUsed() / totalData.getBytesTotal()) * 100);
            sensorReading.put(MemorySensorReading.MemoryType.TOTAL.name(), totalData);
            return sensorReading;
        } catch (SigarException ex) {
            throw new SensorException(ex);
        }
    }
}

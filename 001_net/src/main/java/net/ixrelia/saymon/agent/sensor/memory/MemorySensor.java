/*
 * Samples physical memory and swap through the OS runtime's system information. It returns three
 * readings, for RAM, swap and their sum, keyed by the enum names MEM, SWAP and TOTAL. Result
 * metadata comes from the field annotations on MemorySensorReading.
 */
package net.ixrelia.saymon.agent.sensor.memory;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.GlobalMemory;
import oshi.hardware.VirtualMemory;

public class MemorySensor implements Sensor {

    private static final Logger log = LoggerFactory.getLogger(MemorySensor.class);

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // The metadata is derived from the annotations on MemorySensorReading's fields.
        return Optional.of(ResultMetadata.fromClass(MemorySensorReading.class));
    }

    @Override
    public @NotNull Map<String, MemorySensorReading> getReadings() throws SensorException {
        log.trace("Gather memory information.");
        try {
            Map<String, MemorySensorReading> sensorReading = new HashMap<>(3);
            GlobalMemory memory = runtime.systemInfo().getHardware().getMemory();
            VirtualMemory virtualMemory = memory.getVirtualMemory();
            MemorySensorReading memoryData = new MemorySensorReading();
            long memoryTotal = memory.getTotal();
            // Used memory is total minus available. For example, 16 GiB total and 4 GiB available
            // give 12 GiB used, which is 75 percent.
            long memoryUsed = memory.getTotal() - memory.getAvailable();
            long memoryAvailable = memory.getAvailable();
            double memoryPercent = 100d * ((double) memoryUsed / memoryTotal);
            memoryData.setMemoryType(MemorySensorReading.MemoryType.MEM);
            memoryData.setBytesTotal(memoryTotal);
            memoryData.setBytesUsed(memoryUsed);
            memoryData.setBytesAvailable(memoryAvailable);
            memoryData.setPercentUsed(memoryPercent);
            sensorReading.put(MemorySensorReading.MemoryType.MEM.name(), memoryData);

            MemorySensorReading swapData = new MemorySensorReading();
            long swapTotal = virtualMemory.getSwapTotal();
            long swapUsed = virtualMemory.getSwapUsed();
            long swapAvailable = swapTotal - swapUsed;
            // A machine with no swap reports 0 percent rather than dividing by zero.
            double swapPercent = swapTotal > 0 ? ((double) swapUsed / swapTotal) * 100 : 0;
            swapData.setMemoryType(MemorySensorReading.MemoryType.SWAP);
            swapData.setBytesTotal(swapTotal);
            swapData.setBytesUsed(swapUsed);
            swapData.setBytesAvailable(swapAvailable);
            swapData.setPercentUsed(swapPercent);
            sensorReading.put(MemorySensorReading.MemoryType.SWAP.name(), swapData);

            // The totals sum RAM and swap, and the percentage is recomputed from those sums, not
            // averaged. For example, 12+1 GiB used out of 16+4 GiB gives 65 percent.
            MemorySensorReading totalData = new MemorySensorReading();
            totalData.setMemoryType(MemorySensorReading.MemoryType.TOTAL);
            totalData.setBytesTotal(memoryTotal + swapTotal);
            totalData.setBytesUsed(memoryUsed + swapUsed);
            totalData.setBytesAvailable(memoryAvailable + swapAvailable);
            totalData.setPercentUsed((double) totalData.getBytesUsed() / totalData.getBytesTotal() * 100);
            sensorReading.put(MemorySensorReading.MemoryType.TOTAL.name(), totalData);
            return sensorReading;
        } catch (Exception ex) {
            throw new SensorException(ex);
        }
    }

    private final OSRuntime runtime;

    public MemorySensor(OSRuntime runtime) {
        this.runtime = runtime;
    }
}

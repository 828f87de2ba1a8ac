/*
 * Samples CPU details, load, frequency, temperature, voltage and fan speed from OSHI, and turns
 * tick counters into usage percentages. The constructor takes a first tick snapshot. Each
 * getReadings call compares a fresh snapshot with the stored one and then replaces it, so every
 * reading covers the time since the previous call, or since construction for the first. The static
 * block sets OSHI's Windows options when the class loads.
 */
package net.ixrelia.saymon.agent.sensor.cpu;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.CentralProcessor;
import oshi.hardware.CentralProcessor.TickType;
import oshi.hardware.Sensors;
import oshi.util.GlobalConfig;

class CpuInformationSensor implements Sensor {

    private static final Logger log = LoggerFactory.getLogger(CpuInformationSensor.class);

    private final CentralProcessor cpu;
    private final Sensors sensors;

    /**
     * Baseline tick snapshot, indexed by TickType and replaced on every reading.
     */
    long[] oldTicks;

    public CpuInformationSensor(OSRuntime runtime) {
        cpu = runtime.systemInfo().getHardware().getProcessor();
        sensors = runtime.systemInfo().getHardware().getSensors();

        // Get Initial / old ticks value
        oldTicks = cpu.getSystemCpuLoadTicks();
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(CpuSensorReading.class));
    }

    @Override
    public Object getReadings() throws SensorException {
        CpuSensorReading reading = new CpuSensorReading();
        reading.setCpuInformation(CpuSensorReading.CpuInformation.of(cpu));
        reading.setAverageCpuLoad(CpuSensorReading.AvgLoad.of(cpu));
        // Averages the current frequency over all entries; an empty array gives 0.
        reading.setFrequency((long) LongStream.of(cpu.getCurrentFreq()).average().orElse(0.0d));

        double t = sensors.getCpuTemperature();
        // A NaN temperature becomes 0; other values are truncated to an int.
        reading.setTemperature(Double.isNaN(t) ? 0 : (int) t);
        reading.setVoltage(sensors.getCpuVoltage());
        // With no fans this gives 0; otherwise it is the average speed truncated to an int.
        reading.setFanSpeed((int) IntStream.of(sensors.getFanSpeeds()).average().orElse(0.0d));

        // Get current ticks value
        long[] newTicks = cpu.getSystemCpuLoadTicks();
        CpuSensorReading.PercentageUsage percentageUsage = calculatePercentByTicks(oldTicks, newTicks);
        // Stored only after the percentages are computed, so the next reading measures from here.
        oldTicks = newTicks;
        reading.setPercentageUsage(percentageUsage);

        return reading;
    }

    private static CpuSensorReading.PercentageUsage calculatePercentByTicks(long[] oldTicks, long[] newTicks) {
        CpuSensorReading.PercentageUsage percentageUsage = new CpuSensorReading.PercentageUsage();

        // A baseline of the wrong length yields a usage object with no percentages set.
        if (oldTicks.length != CentralProcessor.TickType.values().length) {
            log.warn("Provided tick array length " + oldTicks.length + " should have " + CentralProcessor.TickType
                                                                                            .values().length + " "
                             + "elements");
            return percentageUsage;
        }

        // Total ticks elapsed across all tick types since the baseline.
        long total = IntStream.range(0, newTicks.length).mapToLong(i -> newTicks[i] - oldTicks[i]).sum();

        // Idle time includes I/O wait, so the combined figure excludes it. Example: deltas of user
        // 30, system 10, idle 50 and iowait 10 give a total of 100, idle 60, combined 40%, user
        // 30% and wait 10%.
        long idle = newTicks[TickType.IDLE.getIndex()] + newTicks[TickType.IOWAIT.getIndex()] -
                            oldTicks[TickType.IDLE.getIndex()] - oldTicks[TickType.IOWAIT.getIndex()];

        log.trace("Total ticks: {}  Idle ticks: {}", total, idle);

        Function<TickType, Double> diff = tick -> {
            // Each type's share of the total; a total that is not positive gives 0, and a negative
            // delta is clamped to 0 below.
            double result = total > 0 ? (double) (newTicks[tick.getIndex()] - oldTicks[tick.getIndex()]) / total : 0d;

            if (result < 0d) {
                result = 0d;
            }

            return 100.0 * result;
        };

        percentageUsage.setCombined(100d * (total > 0 ? (double) (total - idle) / total : 0d));
        percentageUsage.setIdle(diff.apply(TickType.IDLE));
        percentageUsage.setIrq(diff.apply(TickType.IRQ));
        percentageUsage.setSoftIrq(diff.apply(TickType.SOFTIRQ));
        percentageUsage.setNice(diff.apply(TickType.NICE));
        percentageUsage.setStolen(diff.apply(TickType.STEAL));
        percentageUsage.setUser(diff.apply(TickType.USER));
        percentageUsage.setSystem(diff.apply(TickType.SYSTEM));
        percentageUsage.setWait(diff.apply(TickType.IOWAIT));

        return percentageUsage;
    }

    static {
        // Use Windows CPU utility counters and load average emulation
        GlobalConfig.set("oshi.os.windows.cpu.utility", true);
        GlobalConfig.set("oshi.os.windows.loadaverage", true);
    }
}

/*
 * Computes Windows CPU load averages from the sigar CPU list and the operating system's current
 * load figure. Each call scales that load by the core count and reports it as the one-minute
 * value. It then pushes the value into two delay queues whose entries expire after five and
 * fifteen minutes. Expired entries are drained away and the rest passed to doubleAverage, so the
 * longer averages depend on how often the sensor is called on the same instance.
 */
package net.ixrelia.saymon.agent.sensor.cpu;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.ixrelia.saymon.agent.dto.result.CpuAverageLoadSensorReading;
import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.util.AgentUtils;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect CPU-info on windows platform
 */
class WindowsCpuInformationSensor extends BaseCpuInformationSensor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Each queue holds the one-minute values sampled within its window. The instance must live
     * across calls for these averages to cover more than one sample.
     */
    private final DelayQueue<DelayedReading<Double>> fiveMinQueue = new DelayQueue<>();
    private final DelayQueue<DelayedReading<Double>> fifteenMinQueue = new DelayQueue<>();

    private final OperatingSystem operatingSystem;

    WindowsCpuInformationSensor(OperatingSystem operatingSystem, SigarProxy sigarProxy) {
        super(sigarProxy);
        this.operatingSystem = operatingSystem;
    }

    @Override
    protected CpuAverageLoadSensorReading getAverageLoadInformation() throws SensorException {
        try {
            CpuAverageLoadSensorReading reading = new CpuAverageLoadSensorReading();

            final CpuInfo[] cpuInfo = getSigarProxy().getCpuInfoList();

            // With no CPU list, the reading is returned with no averages set and nothing is
            // queued.
            if (cpuInfo == null || cpuInfo.length <= 0) {
                logger.warn("CPU information list is not available.");
                return reading;
            }

            // The core count is taken from the first entry; a load of 0.25 on 8 cores gives 2.0.
            final int totalCores = cpuInfo[0].getTotalCores();
            double oneMinAvgLoad = operatingSystem.getSystemCpuLoad() * totalCores;
            // A negative product means the OS returned a negative load. It is returned empty, like
            // the missing-list case, before it can enter the queues.
            if (oneMinAvgLoad < 0) {
                logger.warn("One minute average CPU load unavailable in operating system MX bean (negative value).");
                return reading;
            }

            Function<DelayedReading<Double>, Double> reader = DelayedReading::getValue;
            // expired readings are drained into a collection that discards them
            Collection<Object> blackHoleCollection = AgentUtils.blackHoleCollection();
            // One minute
            reading.setOneMinuteAverageLoad(oneMinAvgLoad);
            // Five minutes
            fiveMinQueue.add(new DelayedReading<>(oneMinAvgLoad, Duration.ofMinutes(5)));
            // drainTo removes only entries whose delay has run out, so a sample from six minutes
            // ago is dropped here while one from four minutes ago stays.
            fiveMinQueue.drainTo(blackHoleCollection);
            reading.setFiveMinutesAverageLoad(AgentUtils.doubleAverage(fiveMinQueue, reader));
            // Fifteen minutes
            fifteenMinQueue.add(new DelayedReading<>(oneMinAvgLoad, Duration.ofMinutes(15)));
            // Same step with a fifteen-minute window, so a six-minute-old sample is still counted
            // here.
            fifteenMinQueue.drainTo(blackHoleCollection);
            reading.setFifteenMinutesAverageLoad(AgentUtils.doubleAverage(fifteenMinQueue, reader));

            return reading;
        } catch (SigarException ex) {
            // Sigar failures reach the caller wrapped in SensorException.
            throw new SensorException(ex);
        }
    }

    /**
     * Queue entry that becomes available to drainTo once its delay has passed since construction.
     */
    private static class DelayedReading<T extends Comparable<T>> implements Delayed {

        private final T value;
        private final Duration delay;
        private final long timestamp;

        DelayedReading(T value, Duration delay) {
            timestamp = System.currentTimeMillis();
            this.value = value;
            this.delay = delay;
        }

        public T getValue() {
            return value;
        }

        @Override
        public long getDelay(@NotNull TimeUnit unit) {
            // Remaining time is creation time + delay - now, each converted to the requested unit.
            // A five-minute reading made four minutes ago has 60000 ms left and turns zero or
            // negative once expired.
            long convertedTs = unit.convert(timestamp, TimeUnit.MILLISECONDS);
            long convertedDelay = unit.convert(delay);
            long convertedNow = unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            return convertedTs + convertedDelay - convertedNow;
        }

        // DelayQueue needs ordering by remaining delay so expired readings reach the head
        @Override
        public int compareTo(@NotNull Delayed o) {
            return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }

            DelayedReading<?> that = (DelayedReading<?>) o;
            // Equality and hash use only the value, so two readings with the same load taken at
            // different times count as equal.
            return value.equals(that.value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }
}

/*
 * Windows CPU sensor that derives load averages from samples. It scales the current system CPU
 * load by the core count to get the one-minute value, then puts each sample into two delay queues
 * whose entries expire after five and fifteen minutes. The five- and fifteen-minute values average
 * the samples that have not yet expired, so they depend on how often this same instance is read.
 */
package net.ixrelia.saymon.agent.sensor.cpu;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.dto.result.CpuAverageLoadSensorReading;
import net.ixrelia.saymon.agent.lang.TimePeriod;
import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.util.AgentUtils;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WindowsCpuInformationSensor extends BaseCpuInformationSensor {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Holds each sample until five minutes after it was taken; fifteenMinQueue does the same for
     * fifteen minutes.
     */
    private final DelayQueue<DelayedReading<Double>> fiveMinQueue = new DelayQueue<>();
    private final DelayQueue<DelayedReading<Double>> fifteenMinQueue = new DelayQueue<>();
    private final OperatingSystem operatingSystem;


    WindowsCpuInformationSensor(final OperatingSystem operatingSystem, final SigarProxy sigarProxy) {
        super(sigarProxy);
        this.operatingSystem = operatingSystem;
    }


    @Override
    protected CpuAverageLoadSensorReading getAverageLoadInformation() throws SensorException {
        try {
            final CpuAverageLoadSensorReading reading = new CpuAverageLoadSensorReading();

            final CpuInfo[] cpuInfo = getSigarProxy().getCpuInfoList();
            // Without a CPU list there is no core count, so the reading is returned with no values
            // set.
            if (cpuInfo == null || cpuInfo.length <= 0) {
                logger.warn("CPU information list is not available.");
                return reading;
            }

            final int totalCores = cpuInfo[0].getTotalCores();


            // For example, a system load of 0.5 on 4 cores gives 2.0.
            final double oneMinAvgLoad = operatingSystem.getSystemCpuLoad() * totalCores;
            // An unavailable load is negative, which makes the product negative, so the reading is
            // returned empty and no sample is queued.
            if (oneMinAvgLoad < 0) {
                logger.warn("One minute average CPU load unavailable in operating system MX bean (negative value).");
                return reading;
            }

            // reader unwraps each queued sample for the averaging helper.
            final Function<DelayedReading<Double>, Double> reader = new Function<DelayedReading<Double>, Double>() {
                @Override
                public Double apply(DelayedReading<Double> input) {
                    return input.getValue();
                }
            };

            final Collection<Object> blackHoleCollection = AgentUtils.blackHoleCollection();

            reading.setOneMinuteAverageLoad(oneMinAvgLoad);

            // expired readings are drained away, so the queues hold only the last 5 / 15 minutes
            fiveMinQueue.add(new DelayedReading<>(oneMinAvgLoad, TimePeriod.of(5L, TimeUnit.MINUTES)));
            // DelayQueue.drainTo moves only entries whose delay has run out, so the sample just
            // added always stays and each average covers at least one value.
            fiveMinQueue.drainTo(blackHoleCollection);
            reading.setFiveMinutesAverageLoad(AgentUtils.doubleAverage(fiveMinQueue, reader));

            fifteenMinQueue.add(new DelayedReading<>(oneMinAvgLoad, TimePeriod.of(15L, TimeUnit.MINUTES)));
            fifteenMinQueue.drainTo(blackHoleCollection);
            reading.setFifteenMinutesAverageLoad(AgentUtils.doubleAverage(fifteenMinQueue, reader));

            return reading;
        } catch (final SigarException ex) {
            throw new SensorException(ex);
        }
    }

    /**
     * A queued sample that expires a set delay after its creation time, measured in wall-clock
     * milliseconds.
     */
    private static class DelayedReading<T extends Comparable<T>> implements Delayed {
        private final T value;
        private final TimePeriod delay;
        private final long timestamp = System.currentTimeMillis();

        DelayedReading(final T value, final TimePeriod delay) {
            this.value = value;
            this.delay = delay;
        }

        public T getValue() {
            return value;
        }

        @Override
        public long getDelay(@NotNull final TimeUnit unit) {
            final long convertedTs = unit.convert(timestamp, TimeUnit.MILLISECONDS);
            final long convertedDelay = delay.toUnit(unit);
            final long convertedNow = unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);

            // Returns the time left in the requested unit. It reaches zero or below once the delay
            // has passed, which is when DelayQueue releases the sample; a five-minute sample
            // checked two minutes later gives 180 seconds.
            return convertedTs + convertedDelay - convertedNow;
        }

        @Override
        public int compareTo(@NotNull final Delayed o) {
            // Ordering by time left puts the sample closest to expiry at the head of the queue.
            return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
        }

        @Override
        public boolean equals(final Object o) {
            // Equality and hash use only the value, so two samples with the same load are equal
            // whatever their timestamps or delays.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final DelayedReading<T> that = (DelayedReading<T>) o;

            if (!value.equals(that.value)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }
}

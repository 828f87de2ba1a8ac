/*
 * Describes one CPU sensor reading for JSON output: load averages, static processor identity, a
 * percentage usage breakdown, and scalar temperature, voltage, fan speed and frequency. Because of
 * NON_NULL, null object fields are left out of the JSON, while the primitive fields are always
 * written, as 0 when never set. AvgLoad and CpuInformation are filled from an OSHI
 * CentralProcessor through their static of factories; PercentageUsage and the scalars are filled
 * only through the Lombok setters.
 */
package net.ixrelia.saymon.agent.sensor.cpu;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

import oshi.hardware.CentralProcessor;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class CpuSensorReading implements BaseSensorReading {

    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private AvgLoad averageCpuLoad;

    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private CpuInformation cpuInformation;

    /**
     * Carries no ChangeRate of its own; each field inside PercentageUsage is annotated
     * individually instead.
     */
    private PercentageUsage percentageUsage;

    /**
     * Primitive, so an unset reading serializes as 0 rather than being omitted.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private int temperature;

    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private double voltage;

    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private int fanSpeed;

    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long frequency;


    /**
     * Result class holding three different load average values.
     */
    @Data
    public static class AvgLoad implements BaseSensorReading {
        /**
         * Boxed Double so that an unavailable average stays null and NON_NULL drops it from the
         * JSON.
         */
        private Double oneMinuteAverageLoad;
        private Double fiveMinutesAverageLoad;
        private Double fifteenMinutesAverageLoad;

        public static AvgLoad of(CentralProcessor cpu) {
            // Asks OSHI for the 1, 5 and 15 minute averages in that order; OSHI reports an
            // unavailable average as a negative number.
            var values = cpu.getSystemLoadAverage(3);
            var avgLoad = new AvgLoad();
            // Negative entries are skipped and their fields stay null, so [0.5, -1, -1] sets only
            // the one-minute average.
            if (values[0] >= 0) {
                avgLoad.setOneMinuteAverageLoad(values[0]);
            }
            if (values[1] >= 0) {
                avgLoad.setFiveMinutesAverageLoad(values[1]);
            }
            if (values[2] >= 0) {
                avgLoad.setFifteenMinutesAverageLoad(values[2]);
            }
            return avgLoad;
        }
    }

    /**
     * Every field is tagged with the PERCENTILE type and ALWAYS change rate.
     */
    @Data
    public static class PercentageUsage implements BaseSensorReading {
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        private double user;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        private double system;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        private double nice;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        private double idle;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        private double wait;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        private double irq;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        private double softIrq;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        private double stolen;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        private double combined;
    }

    /**
     * CPU static information status container.
     *
     * @param vendor         the CPU vendor
     * @param model          the CPU model name
     * @param mhz            the CPU vendor frequency in MHz
     * @param cacheSize      size of the first reported CPU cache, -1 if no CPU cache information
     * @param totalCores     the number of physical CPU cores
     * @param totalSockets   the number of CPU sockets, always 1
     * @param coresPerSocket the number of CPU cores per CPU socket, always 1
     * @param logicalCores   the total CPU logical cores (virtual)
     */
    public record CpuInformation(String vendor, String model, int mhz, long cacheSize, int totalCores,
                                 int totalSockets, int coresPerSocket, int logicalCores)
            implements BaseSensorReading {

        /**
         * Builds the record from one OSHI snapshot, with both socket fields fixed at 1.
         */
        public static CpuInformation of(CentralProcessor cpu) {
            var info = cpu.getProcessorIdentifier();
            var caches = cpu.getProcessorCaches();
            // Vendor frequency arrives in Hz and is integer-divided to MHz, so 2,400,000,000
            // becomes 2400. Cache size comes from the first listed cache, or is -1 when the list
            // is empty.
            return new CpuInformation(
                    info.getVendor(),
                    info.getName(),
                    (int) (info.getVendorFreq() / 1000000),
                    caches.isEmpty() ? -1L : caches.get(0).getCacheSize(),
                    cpu.getPhysicalProcessorCount(),
                    1,
                    1,
                    cpu.getLogicalProcessorCount()
            );
        }
    }

}

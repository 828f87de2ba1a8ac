/*
 * Groups three CPU readings into one result: average load, fixed processor details and percentage
 * usage. The load field is marked with ChangeRate ALWAYS and the processor details with NEVER. The
 * usage field carries no mark here, though its own fields are marked ALWAYS. Any of the three
 * stays null if never set.
 */
package net.ixrelia.saymon.agent.dto.result;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;

import org.jetbrains.annotations.Nullable;

/**
 * This is composite sensor reading which aggregates the different collections of CPU metrics
 * together.
 *
 */
public class CpuInformationSensorReading implements BaseSensorReading {

    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private CpuAverageLoadSensorReading averageCpuLoad;

    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private PhysicalCpuInformationSensorReading cpuInformation;

    private CpuPercentageUsageSensorReading percentageUsage;

    public CpuAverageLoadSensorReading getAverageCpuLoad() {
        return averageCpuLoad;
    }

    /**
     * Unlike the other two setters, this one carries no Nullable mark, though nothing here rejects
     * null.
     */
    public void setAverageCpuLoad(CpuAverageLoadSensorReading averageCpuLoad) {
        this.averageCpuLoad = averageCpuLoad;
    }

    public PhysicalCpuInformationSensorReading getCpuInformation() {
        return cpuInformation;
    }

    /**
     * Null is accepted, and getCpuInformation then returns null.
     */
    public void setCpuInformation(@Nullable PhysicalCpuInformationSensorReading cpuInformation) {
        this.cpuInformation = cpuInformation;
    }

    public CpuPercentageUsageSensorReading getPercentageUsage() {
        return percentageUsage;
    }

    public void setPercentageUsage(@Nullable CpuPercentageUsageSensorReading percentageUsage) {
        this.percentageUsage = percentageUsage;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("averageCpuLoad", averageCpuLoad)
                .add("cpuInformation", cpuInformation)
                .add("percentageUsage", percentageUsage)
                .toString();
    }
}

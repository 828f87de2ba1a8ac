package net.ixrelia.saymon.agent.dto.result;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

/**
 * Contains the instantaneous CPU utilization statistics represented in percents. Values of all
 * properties will be between 0.0 and 1.0.
 */
public class CpuPercentageUsageSensorReading implements BaseSensorReading {

    /**
     * Value of this property represents an amount of time the CPU has spent performing user processes.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    private double user;

    /**
     * Value of this property represents an amount of time the CPU has spent performing system calls.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    private double system;

    /**
     * Value of this property represents an amount of time the CPU has spent performing user processes with a nice priority value.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    private double nice;

    /**
     * Fractions from 0.0 to 1.0, like the other fields. For example, 0.9 means 90% of the time was
     * idle.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    private double idle;

    /**
     * Value of this property represents an amount of time the CPU has been waiting for I/O to complete.
     */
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

    /**
     * Value of this property represents combined CPU utilization.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    private double combined;

    /**
     * Setters store the value as given, with no check on the 0.0 to 1.0 range.
     */
    public void setUser(double user) {
        this.user = user;
    }

    public void setSystem(double system) {
        this.system = system;
    }

    public void setNice(double nice) {
        this.nice = nice;
    }

    public void setIdle(double idle) {
        this.idle = idle;
    }

    public void setWait(double wait) {
        this.wait = wait;
    }

    public void setIrq(double irq) {
        this.irq = irq;
    }

    public void setSoftIrq(double softIrq) {
        this.softIrq = softIrq;
    }

    public void setStolen(double stolen) {
        this.stolen = stolen;
    }

    public void setCombined(double combined) {
        this.combined = combined;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("user", user)
                .add("system", system)
                .add("nice", nice)
                .add("idle", idle)
                .add("wait", wait)
                .add("irq", irq)
                .add("softIrq", softIrq)
                .add("stolen", stolen)
                .add("combined", combined)
                .toString();
    }
}

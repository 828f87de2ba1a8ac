/*
 * Holds one process's reading: identifiers, name, state, terminal, niceness, command arguments,
 * memory sizes, timestamps, CPU counters and uptime. Every field is nullable and written only
 * through its own setter, in any order, with no validation and no getters in this class.
 * Annotations from the sensor metadata package tag fields with a value type (ID, byte quantity,
 * timestamp, duration, percentile) and a change rate (sometimes or always). Fields without either
 * annotation carry no such tag. toString renders all seventeen fields through Guava's MoreObjects
 * helper.
 */
package net.ixrelia.saymon.agent.dto.result;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

import org.jetbrains.annotations.Nullable;

public class ProcessInfoSensorReading implements BaseSensorReading {
    @Type(ResultFieldMetadata.Type.ID)
    private Long processId;
    @Type(ResultFieldMetadata.Type.ID)
    private Long parentId;
    private String name;
    private Character state;
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Integer tty;
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Integer nice;
    private String[] arguments;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long bytesVirtual;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long bytesResident;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long bytesShared;
    /**
     * lastTime is tagged as a timestamp but, unlike startTime, has no change-rate annotation.
     */
    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    private Long lastTime;
    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long startTime;
    /**
     * The three CPU counters are whole numbers marked as changing on every reading; the code gives
     * them no unit.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Long userCpu;
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Long systemCpu;
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Long totalCpu;
    /**
     * percentCpu is the only floating-point field and the only one typed as a percentile.
     */
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Double percentCpu;
    /**
     * uptime is typed as a duration rather than a timestamp, and is marked as changing on every
     * reading.
     */
    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Long uptime;


    public void setProcessId(@Nullable Long processId) {
        this.processId = processId;
    }

    public void setParentId(@Nullable Long parentId) {
        this.parentId = parentId;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public void setState(@Nullable Character state) {
        this.state = state;
    }

    public void setTty(@Nullable Integer tty) {
        this.tty = tty;
    }

    public void setNice(@Nullable Integer nice) {
        this.nice = nice;
    }

    public void setArguments(@Nullable String[] arguments) {
        // Copies the caller's array, so later writes to that array do not change the stored
        // arguments; a null input stays null. A shallow copy is enough because String elements are
        // immutable.
        this.arguments = arguments != null ? Arrays.copyOf(arguments, arguments.length) : null;
    }

    public void setBytesVirtual(@Nullable Long bytesVirtual) {
        this.bytesVirtual = bytesVirtual;
    }

    public void setBytesResident(@Nullable Long bytesResident) {
        this.bytesResident = bytesResident;
    }

    public void setBytesShared(@Nullable Long bytesShared) {
        this.bytesShared = bytesShared;
    }

    public void setLastTime(@Nullable Long lastTime) {
        this.lastTime = lastTime;
    }

    public void setStartTime(@Nullable Long startTime) {
        this.startTime = startTime;
    }

    public void setUserCpu(@Nullable Long userCpu) {
        this.userCpu = userCpu;
    }

    public void setSystemCpu(@Nullable Long systemCpu) {
        this.systemCpu = systemCpu;
    }

    public void setTotalCpu(@Nullable Long totalCpu) {
        this.totalCpu = totalCpu;
    }

    public void setPercentCpu(@Nullable Double percentCpu) {
        this.percentCpu = percentCpu;
    }

    public void setUptime(@Nullable Long uptime) {
        this.uptime = uptime;
    }

    @Override
    public String toString() {
        // Fields are listed in declaration order, and null values are printed rather than omitted,
        // since omitNullValues is not called.
        return MoreObjects.toStringHelper(this)
                .add("processId", processId)
                .add("parentId", parentId)
                .add("name", name)
                .add("state", state)
                .add("tty", tty)
                .add("nice", nice)
                .add("arguments", arguments)
                .add("bytesVirtual", bytesVirtual)
                .add("bytesResident", bytesResident)
                .add("bytesShared", bytesShared)
                .add("lastTime", lastTime)
                .add("startTime", startTime)
                .add("userCpu", userCpu)
                .add("systemCpu", systemCpu)
                .add("totalCpu", totalCpu)
                .add("percentCpu", percentCpu)
                .add("uptime", uptime)
                .toString();
    }
}

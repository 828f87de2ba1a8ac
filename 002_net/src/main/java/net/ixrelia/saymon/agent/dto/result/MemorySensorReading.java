package net.ixrelia.saymon.agent.dto.result;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

/**
 * One reading for a single memory type. bytesTotal is marked NEVER because capacity stays fixed,
 * while usage is marked SOMETIMES.
 */
public class MemorySensorReading implements BaseSensorReading {

    public enum MemoryType {
        /**
         * Physical memory information.
         */
        MEM,
        /**
         * Swap or page file usage.
         */
        SWAP,
        /**
         * Total memory and swap.
         */
        TOTAL
    }

    /**
     * Selects whether the byte figures describe RAM, swap, or both combined.
     */
    private MemoryType memoryType;


    /**
     * Size of memory or swap in bytes.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private long bytesTotal;

    /**
     * Size of used memory or swap in bytes.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private long bytesUsed;

    /**
     * Size of available memory or swap in bytes.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private long bytesAvailable;

    /**
     * Memory usage in percents. Values are between 0.0 and 1.0.
     *
     * For example, 0.25 means that 25% of an appropriate memory type is used.
     */
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private double percentUsed;


    public MemoryType getMemoryType() {
        return memoryType;
    }

    public void setMemoryType(MemoryType memoryType) {
        this.memoryType = memoryType;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public long getBytesUsed() {
        return bytesUsed;
    }

    public void setBytesUsed(long bytesUsed) {
        this.bytesUsed = bytesUsed;
    }

    public long getBytesAvailable() {
        return bytesAvailable;
    }

    public void setBytesAvailable(long bytesAvailable) {
        this.bytesAvailable = bytesAvailable;
    }

    public double getPercentUsed() {
        return percentUsed;
    }

    /**
     * Expected range is 0.0 to 1.0, but the setter does not enforce it.
     */
    public void setPercentUsed(double percentUsed) {
        this.percentUsed = percentUsed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("memoryType", memoryType)
                .add("bytesTotal", bytesTotal)
                .add("bytesUsed", bytesUsed)
                .add("bytesAvailable", bytesAvailable)
                .add("percentUsed", percentUsed)
                .toString();
    }
}

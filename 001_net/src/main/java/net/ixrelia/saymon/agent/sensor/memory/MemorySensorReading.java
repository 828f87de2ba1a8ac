/*
 * A mutable holder for one memory reading, filled in by setters from MemorySensor. The annotations
 * on its numeric fields describe each field's unit and how often it changes, and that information
 * is read to build result metadata.
 */
package net.ixrelia.saymon.agent.sensor.memory;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

public class MemorySensorReading implements BaseSensorReading {

    /**
     * Unannotated: marks whether the reading covers RAM, swap or their sum.
     */
    private MemoryType memoryType;

    /**
     * Marked as never changing, since total capacity stays fixed between samples.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private long bytesTotal;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private long bytesUsed;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private long bytesAvailable;

    /**
     * A percentage in the 0 to 100 scale, as computed by MemorySensor with used divided by total
     * times 100.
     */
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private double percentUsed;

    public void setMemoryType(MemoryType memoryType) {
        this.memoryType = memoryType;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public void setBytesUsed(long bytesUsed) {
        this.bytesUsed = bytesUsed;
    }

    public void setBytesAvailable(long bytesAvailable) {
        this.bytesAvailable = bytesAvailable;
    }

    public void setPercentUsed(double percentUsed) {
        this.percentUsed = percentUsed;
    }

    public MemorySensorReading.MemoryType getMemoryType() {
        return memoryType;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public long getBytesUsed() {
        return bytesUsed;
    }

    public long getBytesAvailable() {
        return bytesAvailable;
    }

    public double getPercentUsed() {
        return percentUsed;
    }

    @Override
    public String toString() {
        // Includes every field, built through the getters.
        return "MemorySensorReading(memoryType=" + this.getMemoryType() + ", bytesTotal=" + this.getBytesTotal() + ", bytesUsed=" + this.getBytesUsed() + ", bytesAvailable=" + this.getBytesAvailable() + ", percentUsed=" + this.getPercentUsed() + ")";
    }

    /**
     * MemorySensor uses the constant names as the keys of its result map.
     */
    public enum MemoryType {
        MEM,
        SWAP,
        TOTAL
    }
}

/*
 * Holds one reading for a mounted filesystem: the identity of the mount and its device, space
 * figures, and disk I/O counters and rates. Lombok @Data generates the accessors. The @Type and
 * @ChangeRate annotations tag the space and throughput fields with a ResultFieldMetadata unit type
 * and change-rate value. An extra "iops" property is computed from the two per-second operation
 * rates.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

@Data
public class MountedFileSystemSensorReading implements BaseSensorReading {

    private String mountPoint;

    private String deviceName;

    private String deviceType;

    private String fileSystemType;

    private String mountOptions;

    /**
     * The space figures are boxed, so they can stay null when unset, unlike the primitive I/O
     * fields below, which default to 0.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private Long bytesTotal;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long bytesUsed;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long bytesAvailable;

    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Double percentUsed;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long readBytesPerSecond;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long writeBytesPerSecond;

    private long diskReads;

    private long diskWrites;

    private double diskQueue;

    private double diskServiceTime;

    private long readBytes;

    private long writeBytes;

    private double diskQueueAvg;

    private long readsPerSecond;

    private long writesPerSecond;


    @JsonProperty
    private long getIops(){
        return readsPerSecond + writesPerSecond;
    }
}

/*
 * Holds one process's snapshot as a sensor reading: its ids, name, state, arguments, memory sizes,
 * times, CPU counters, open files, threads, working directory and owner. Fields carry @Type and
 * @ChangeRate markers from ResultFieldMetadata that tag the kind of value and how often it
 * changes. Lombok @Data supplies the accessors, equals, hashCode and toString.
 */
package net.ixrelia.saymon.agent.sensor.process;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

/**
 * Null boxed fields are left out of the JSON. The primitive fields (processId, parentId,
 * openFiles, threadCount) are always written, and as 0 when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class ProcessInfoSensorReading implements BaseSensorReading {
    @Type(ResultFieldMetadata.Type.ID)
    private int processId;
    @Type(ResultFieldMetadata.Type.ID)
    private int parentId;
    private String name;
    private String state;
    /**
     * Boxed, unlike the int ids above, so a missing priority can stay null and be omitted from the
     * output.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Integer nice;
    private List<String> arguments;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long bytesVirtual;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long bytesResident;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long bytesShared;

    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    private Long lastTime;
    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private Long startTime;

    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Long userCpu;
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Long systemCpu;
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Long totalCpu;

    /**
     * A Double rather than a Long because a percentage can be fractional.
     */
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Double percentCpu;

    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Long uptime;

    /**
     * Being primitive, an unset count serializes as 0, which looks the same as a process with no
     * open files.
     */
    private long openFiles;
    private int threadCount;
    private String workDir;

    private String user;
    private String userId;
}

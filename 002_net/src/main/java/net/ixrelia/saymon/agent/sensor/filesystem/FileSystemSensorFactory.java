/*
 * Spring component that builds a FileSystemSensor for HDD tasks and defines the reading it returns
 * for each file system. The result metadata is built from the FileSystemSensorReading class, whose
 * fields carry Type and ChangeRate annotations that give each value's unit and how often it is
 * expected to change.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.FileSystemPayload;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class FileSystemSensorFactory extends BaseSensorFactory<FileSystemPayload> {

    @Override
    public Sensor createSensor(@Nullable FileSystemPayload payload) {
        // A null payload fails here through Validate, because the FileSystemSensor constructor
        // stores its payload without checking it.
        return new FileSystemSensor(getSigarProxy(), Validate.notNull(payload));
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.HDD;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(FileSystemSensorReading.class));
    }

    /**
     * One instance per reported mount point, filled field by field by FileSystemSensor and keyed
     * there by mountPoint.
     */
    public static class FileSystemSensorReading implements BaseSensorReading {
        public String mountPoint;
        public String deviceName;
        public String fileSystemType;
        public String mountOptions;
        /**
         * The byte fields stay null when Sigar could not report usage for the file system.
         */
        public @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER) Long bytesTotal;
        public @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES) Long bytesUsed;
        public @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES) Long bytesAvailable;
        /**
         * Whole percent rounded from Sigar's fraction, e.g. 73 for 0.734.
         */
        public @Type(ResultFieldMetadata.Type.PERCENTILE)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES) Integer percentUsed;
        /**
         * Rates are -1 when Sigar has no I/O counters, and 0 on a mount point's first sample or
         * when less than a second has passed.
         */
        public @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS) Long readBytesPerSecond;
        public @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS) Long writeBytesPerSecond;

        /**
         * Guava's helper prints null fields as null, so a file system without usage data is still
         * shown in full.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("mountPoint", mountPoint)
                    .add("deviceName", deviceName)
                    .add("fileSystemType", fileSystemType)
                    .add("mountOptions", mountOptions)
                    .add("bytesTotal", bytesTotal)
                    .add("bytesUsed", bytesUsed)
                    .add("bytesAvailable", bytesAvailable)
                    .add("percentUsed", percentUsed)
                    .add("readBytesPerSecond", readBytesPerSecond)
                    .add("writeBytesPerSecond", writeBytesPerSecond)
                    .toString();
        }
    }
}

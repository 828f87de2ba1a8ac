/*
 * Spring component that creates an FtpSensor for FTP tasks and defines the summary reading it
 * returns; the result metadata is built from FtpSensorReading, whose fields are annotated with
 * units and how often each value changes.
 */
package net.ixrelia.saymon.agent.sensor.ftp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.FtpPayload;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class FtpSensorFactory extends BaseSensorFactory<FtpPayload> {

  @Override
  public Sensor createSensor(@Nullable FtpPayload ftpPayload) {
    // Validate.notNull rejects a null payload here, because the FtpSensor constructor stores its
    // payload without checking it.
    return new FtpSensor(Validate.notNull(ftpPayload));
  }

  @Override
  public AgentTaskType getTaskType() {
    return AgentTaskType.FTP;
  }

  @Override
  public Optional<ResultMetadata> getResultMetadata() {
    return Optional.of(ResultMetadata.fromClass(FtpSensorReading.class));
  }

  /**
   * The fields are package-private so that FtpSensor, in the same package, fills them directly;
   * the getters give read access elsewhere. When no file was counted, every field is null.
   */
  public static class FtpSensorReading implements BaseSensorReading {
    /**
     * Number of listed entries that passed the mask, not counting . and .. entries.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    Integer count;
    /**
     * Sum of file sizes, where a directory counts either with its listed size or, when requested,
     * with its recursive total.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES) Long totalSize;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES) Long maxSize;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES) Long minSize;
    /**
     * Milliseconds since the epoch, taken either from the MDTM reply parsed as UTC or from the
     * listing timestamp.
     */
    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES) Long firstModified;
    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES) Long lastModified;
    /**
     * Null unless names were requested; then its single "names" key maps to the names of the
     * counted entries in listing order.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES) Map<String, List> content;

    public Integer getCount() {
      return count;
    }

    public Long getTotalSize() {
      return totalSize;
    }

    public Long getMaxSize() {
      return maxSize;
    }

    public Long getMinSize() {
      return minSize;
    }

    public Long getFirstModified() {
      return firstModified;
    }

    public Long getLastModified() {
      return lastModified;
    }

    public Map<String, List> getContent() {
      return content;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("count", count)
          .add("totalSize", totalSize)
          .add("maxSize", maxSize)
          .add("minSize", minSize)
          .add("firstModified", firstModified)
          .add("lastModified", lastModified)
          .add("content", content)
          .toString();
    }
  }
}

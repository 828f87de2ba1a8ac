/*
 * Result of one FTP check, filled directly through its package-private fields by FTPSensor and
 * read through Lombok getters; the annotations supply the metadata that FTPSensor reports via
 * ResultMetadata.fromClass.
 */
package net.ixrelia.saymon.agent.sensor.ftp;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

@Getter
@ToString
public class FTPSensorReading implements BaseSensorReading {

	@ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
	Integer count;

	@Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
	@ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
	Long totalSize;

	@Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
	@ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
	Long maxSize;

	@Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
	@ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
	Long minSize;

	/**
	 * Both timestamps are epoch milliseconds, taken from MDTM in UTC or from the listing entry.
	 */
	@Type(ResultFieldMetadata.Type.TIMESTAMP)
	@ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
	Long firstModified;

	@Type(ResultFieldMetadata.Type.TIMESTAMP)
	@ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
	Long lastModified;

	/**
	 * Holds a single names key with the listed entry names, and stays null unless name listing was
	 * requested.
	 */
	@ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
	Map<String, List> content;

}

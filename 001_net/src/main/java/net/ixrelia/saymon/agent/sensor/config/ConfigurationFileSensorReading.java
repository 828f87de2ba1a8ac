/*
 * Holds one configuration-file result; the annotations give each field's type and how often it
 * changes, for the metadata built from this class.
 */
package net.ixrelia.saymon.agent.sensor.config;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

public class ConfigurationFileSensorReading implements BaseSensorReading {

    /**
     * Largest lastModified value, in epoch milliseconds, among all visited paths.
     */
    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public long modifiedTs;

    /**
     * Base64 text of the gzipped JSON content map.
     */
    @Type(ResultFieldMetadata.Type.BINARY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public String content;

    /**
     * The sensor always sets this to GZIP_BASE64.
     */
    @Type(ResultFieldMetadata.Type.STRING)
    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    public String contentEncoding;

    @Override
    public String toString() {
        // Leaves out the encoded content, which can be large.
        return "ConfigurationFileSensorReading{" +
                "modifiedTs=" + modifiedTs +
                '}';
    }
}

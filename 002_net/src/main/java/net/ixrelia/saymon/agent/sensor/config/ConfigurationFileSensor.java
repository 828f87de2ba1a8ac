/*
 * Reads the file or directory tree named by a configuration payload and packs it into one reading.
 * PathReader turns the path into a nested map, and Gson writes that map as JSON through a UTF-8
 * writer into GZIP and then Base64 encoding; the resulting text becomes the content field. The
 * newest modification time PathReader saw becomes modifiedTs. I/O failures, including a missing
 * path, are raised as SensorException.
 */
package net.ixrelia.saymon.agent.sensor.config;

import com.google.common.base.MoreObjects;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.ConfigurationPayload;

import org.apache.commons.codec.binary.Base64OutputStream;

public class ConfigurationFileSensor implements Sensor {
    private final ConfigurationPayload payload;
    private final Gson gson;

    ConfigurationFileSensor(final ConfigurationPayload payload, final Gson gson) {
        this.payload = payload;
        this.gson = gson;
    }

    @Override
    public SensorReading getReadings() throws SensorException {
        try {
            final File file = new File(payload.getPath());
            // A missing path fails before any stream is opened.
            if (!file.exists()) {
                throw new SensorException(new FileNotFoundException("File not found: " + file));
            }
            final SensorReading reading = new SensorReading();

            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Bytes flow from the writer to GZIP to Base64 to byteStream, so byteStream ends up
            // holding the Base64 text of gzipped JSON; that is why contentEncoding is set to
            // GZIP_BASE64.
            final Writer jsonWriter = new OutputStreamWriter(new GZIPOutputStream(new Base64OutputStream(byteStream)), "UTF-8");
            // text content is limited to 50 MiB
            final PathReader pathReader = new PathReader(Constants.Sensor.FILE_CONTENT_BYTE_LIMIT);
            try {
                gson.toJson(pathReader.pathContent(file), jsonWriter);
            } finally {
                // Closing writes the GZIP trailer and the last Base64 characters, so byteStream
                // must only be read after this.
                jsonWriter.close();
            }

            // This is read after pathContent, since PathReader fills the timestamp only while it
            // walks the path.
            reading.modifiedTs = pathReader.getModificationTimestamp();
            reading.content = byteStream.toString();
            reading.contentEncoding = "GZIP_BASE64";

            return reading;
        } catch (final IOException e) {
            throw new SensorException(e);
        }
    }

    public static class SensorReading implements BaseSensorReading {
        @Type(ResultFieldMetadata.Type.TIMESTAMP)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long modifiedTs;
        @Type(ResultFieldMetadata.Type.BINARY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public String content;
        @Type(ResultFieldMetadata.Type.STRING)
        @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
        public String contentEncoding;

        /**
         * content is left out of toString because it holds the whole encoded file or tree.
         */
        @Override
        public String toString() {
            return MoreObjects
                    .toStringHelper(this)
                    .add("modifiedTs", modifiedTs)
                    .toString();
        }
    }
}

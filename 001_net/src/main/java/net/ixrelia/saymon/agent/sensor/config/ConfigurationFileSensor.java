/*
 * Reads the file or directory named by the request and packs it into a reading. PathReader turns
 * the path into a map, and the ObjectMapper writes that map as JSON through a writer that gzips
 * and then Base64-encodes into memory. The newest modification time seen during the walk is added
 * to the reading. Missing paths and I/O failures surface as SensorException.
 */
package net.ixrelia.saymon.agent.sensor.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;

import org.apache.commons.codec.binary.Base64OutputStream;

public class ConfigurationFileSensor implements Sensor {

    private final ConfigurationRequest payload;

    private final ObjectMapper objectMapper;

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(ConfigurationFileSensorReading.class));
    }

    @Override
    public ConfigurationFileSensorReading getReadings() throws SensorException {

        try {
            File file = new File(payload.getPath());

            // A missing path is reported before any stream is opened, as a FileNotFoundException
            // inside the SensorException.
            if (!file.exists()) {
                throw new SensorException(new FileNotFoundException("File not found: " + file));
            }

            ConfigurationFileSensorReading reading = new ConfigurationFileSensorReading();

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Data flows from the writer through UTF-8, gzip and Base64 into the buffer, so the
            // buffer holds only Base64 text.
            Writer jsonWriter = new OutputStreamWriter(
                    new GZIPOutputStream(new Base64OutputStream(byteStream)),
                    "UTF-8");

            // The limit is 50 × 1024 × 1024 = 52,428,800 bytes, and only files read as text count
            // toward it.
            PathReader pathReader = new PathReader(50L * 1024 * 1024); // 50 mb max

            try {
                objectMapper.writeValue(jsonWriter, pathReader.pathContent(file));
            } finally {
                // Closing writes the gzip trailer and the last Base64 block, so the buffer must be
                // read only after this.
                jsonWriter.close();
            }

            // Read after the walk, because the reader raises this value for each path it visits.
            reading.modifiedTs = pathReader.getModificationTimestamp();
            reading.content = byteStream.toString();
            reading.contentEncoding = "GZIP_BASE64";

            return reading;
        } catch (IOException e) {
            throw new SensorException(e);
        }
    }

    public ConfigurationFileSensor(ConfigurationRequest payload, ObjectMapper objectMapper) {
        this.payload = payload;
        this.objectMapper = objectMapper;
    }
}

package net.ixrelia.saymon.agent.sensor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationFileSensorTest {
    @TempDir
    Path dir;

    @Test
    void directoryIsSentAsGzipBase64JsonWithTextAsTextAndBinariesAsMd5() throws Exception {
        var mapper = new ObjectMapper();
        // Starts with the PNG signature. The test expects this file reported as image/png with an
        // MD5 instead of text.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("app.conf"), "a=1\n");
        Files.writeString(dir.resolve("sub/x.json"), "{\"k\":1}");
        Files.write(dir.resolve("logo.png"), png);
        // modifiedTs must equal this nested file's time, so files in subdirectories count.
        Files.setLastModifiedTime(dir.resolve("sub/x.json"), FileTime.fromMillis(4_102_444_800_000L));

        var r = (ConfigurationFileSensorReading) SensorTestSupport.read(
                "{\"entityId\":\"c\",\"entityType\":\"obj\",\"type\":\"configFile\",\"payload\":{\"path\":\"" + dir + "\"}}",
                new ConfigurationFileSensorFactory(mapper));

        assertEquals("GZIP_BASE64", r.contentEncoding);
        assertEquals(4_102_444_800_000L, r.modifiedTs);
        // The MIME decoder accepts line breaks inside the Base64 text.
        var json = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(r.content))).readAllBytes();
        // Each directory is a map keyed by absolute path. Text files map to their content;
        // binaries map to a list holding MD5 and MIME type.
        assertEquals(Map.of(dir.toString(), Map.of(
                dir + "/app.conf", "a=1\n",
                dir + "/sub", Map.of(dir + "/sub/x.json", "{\"k\":1}"),
                dir + "/logo.png", List.of(Map.of("md5", DigestUtils.md5Hex(png), "mimeType", "image/png")))),
                mapper.readValue(json, Map.class));
    }
}

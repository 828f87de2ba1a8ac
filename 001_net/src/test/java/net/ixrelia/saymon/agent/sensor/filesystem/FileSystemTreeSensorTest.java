package net.ixrelia.saymon.agent.sensor.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemTreeSensorTest {
    @TempDir
    Path dir;

    @SuppressWarnings("unchecked")
    static Map<String, FileSystemReadings> read(String payload) throws Exception {
        return (Map<String, FileSystemReadings>) SensorTestSupport.read(
                "{\"entityId\":\"t\",\"entityType\":\"obj\",\"type\":\"fileSystemTree\",\"payload\":" + payload + "}",
                new FileSystemTreeSensorFactory());
    }

    @Test
    void localTreeCountsFilesAndListsMaskMatchesToDepth() throws Exception {
        Files.createDirectories(dir.resolve("sub/deep"));
        for (String f : new String[]{"a.log", "b.txt", "sub/c.log", "sub/deep/d.log"}) {
            Files.writeString(dir.resolve(f), "12345");
        }
        var r = read("{\"path\":\"" + dir + "/\",\"pathMask\":\"**.log\",\"fullList\":true,\"walkDepth\":1}");
        var top = r.get(dir.toString());
        // walkDepth 1 goes one directory level down: sub/c.log counts, sub/deep/d.log does not
        assertEquals(3, top.fileCount());
        assertEquals(15, top.size());
        assertEquals(2, top.pathMaskCount());
        assertEquals(Map.of(dir.toString(), top, dir + "/a.log", r.get(dir + "/a.log"), dir + "/sub/c.log", r.get(dir + "/sub/c.log")), r);
    }

    @Test
    void lineMaskCountsFromTheEndAcrossReadChunksInADatedFile() throws Exception {
        // 3 lines of 2 KiB follow the matching line, so the 8 KiB backwards read splits "NEE|DLE"
        String filler = "x".repeat(2047) + "\n";
        Path file = dir.resolve("app-" + LocalDate.now() + ".log");
        Files.writeString(file, filler + "y".repeat(949) + "NEEDLE" + "z".repeat(2044) + "\n" + filler.repeat(3));
        var r = read("{\"path\":\"" + dir + "/app-%Y-%m-%d.log\",\"lineMask\":\"NEEDLE\"}");
        assertEquals(4, r.get(file.toString()).lineMaskNumber());
        r = read("{\"path\":\"" + dir + "/app-%F.log\",\"lineMask\":\"NEEDLE\",\"lineMaskLimit\":3}");
        assertEquals(0, r.get(file.toString()).lineMaskNumber());
        assertTrue(r.get(file.toString()).size() > 8192);

        // the 8 KiB read from the end starts inside the two UTF-8 bytes of "É"
        file = dir.resolve("utf8.log");
        Files.writeString(file, "a\n" + "y".repeat(10) + "NÉ" + "z".repeat(2046) + "\n" + filler.repeat(3));
        r = read("{\"path\":\"" + file + "\",\"lineMask\":\"NÉ\",\"fileEncoding\":\"UTF-8\"}");
        assertEquals(4, r.get(file.toString()).lineMaskNumber());
    }
}

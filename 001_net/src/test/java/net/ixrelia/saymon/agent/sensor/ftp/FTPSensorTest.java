package net.ixrelia.saymon.agent.sensor.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFileSystemView;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPSensorTest {

    private static FtpServerFactory factory(Path home, ListenerFactory listener) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; read() asks the listener for it, so it only
        // holds the real port once the server has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword("p");
        user.setHomeDirectory(home.toString());
        factory.getUserManager().save(user);
        return factory;
    }

    /**
     * The payload fragment is spliced in before "listContentNames", so it must end with a comma.
     */
    private static FTPSensorReading read(FtpServerFactory factory, String payload) {
        return (FTPSensorReading) SensorTestSupport.read("{\"entityId\":\"f\",\"entityType\":\"obj\",\"type\":\"ftp\",\"payload\":"
                + "{\"host\":\"127.0.0.1\",\"port\":" + factory.getListener("default").getPort() + ",\"login\":\"u\",\"password\":\"p\","
                + payload + "\"listContentNames\":true,\"timeout\":5000}}", new FTPSensorFactory());
    }

    /** Counts and sizes of the files the mask picks; MDTM times are UTC whatever the JVM's zone. */
    @Test
    void readsFilesByMaskWithUtcModifiedTimes(@TempDir Path home) throws Exception {
        // Each file's time is one hour after the previous one: a.log 1_700_003_600_000, b.log
        // 1_700_007_200_000, then alog and c.txt.
        long first = 1_700_000_000_000L;
        // "alog" has no dot, so "*.log" must not pick it; a.log and b.log give sizes 3 and 5,
        // total 8.
        for (String[] f : new String[][]{{"a.log", "abc"}, {"b.log", "abcde"}, {"alog", "x"}, {"c.txt", "xyz"}}) {
            Files.setLastModifiedTime(Files.writeString(home.resolve(f[0]), f[1]), FileTime.fromMillis(first += 3_600_000L));
        }
        FtpServerFactory factory = factory(home, new ListenerFactory());
        FtpServer server = factory.createServer();
        server.start();
        TimeZone zone = TimeZone.getDefault();
        // The zone is changed only around the read, so a reader that took MDTM times as local time
        // would be nine hours off.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            FTPSensorReading reading = read(factory, "\"fileMask\":\"*.log\",");
            assertEquals(2, reading.count);
            assertEquals(8L, reading.totalSize);
            assertEquals(3L, reading.minSize);
            assertEquals(5L, reading.maxSize);
            assertEquals(1_700_003_600_000L, reading.firstModified);
            assertEquals(1_700_007_200_000L, reading.lastModified);
            assertEquals(Map.of("names", List.of("a.log", "b.log")), reading.content);
        } finally {
            // The default zone is JVM-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(zone);
            server.stop();
        }
    }

    /** A server that lists "." and ".." (as "ls -a" does): they are neither counted nor walked into. */
    @Test
    void skipsDotEntriesWithDirectorySizes(@TempDir Path home) throws Exception {
        Files.writeString(Files.createDirectories(home.resolve("d/e")).resolve("f"), "abcd");
        Files.writeString(home.resolve("g"), "xy");
        FtpServerFactory factory = factory(home, new ListenerFactory());
        // Wraps each listed directory so its listing also holds "." and "..", both pointing at
        // that same directory; walking into them would never end.
        factory.setFileSystem(user -> new NativeFileSystemView(user, false) {
            @Override
            public FtpFile getFile(String name) {
                NativeFtpFile dir = (NativeFtpFile) super.getFile(name);
                // Plain files are returned unchanged; only directories get the extra entries.
                return !dir.isDirectory() ? dir : new NativeFtpFile(dir.getAbsolutePath(), dir.getPhysicalFile(), user) {
                    @Override
                    public List<FtpFile> listFiles() {
                        List<FtpFile> files = new ArrayList<>(super.listFiles());
                        files.add(new NativeFtpFile(dir.getAbsolutePath() + "/.", dir.getPhysicalFile(), user) { });
                        files.add(new NativeFtpFile(dir.getAbsolutePath() + "/..", dir.getPhysicalFile(), user) { });
                        return files;
                    }
                };
            }
        });
        FtpServer server = factory.createServer();
        server.start();
        try {
            FTPSensorReading reading = read(factory, "\"calculateDirSize\":true,");
            // Count 2 is "d" and "g"; size 6 is the 4 bytes of d/e/f plus the 2 bytes of g.
            assertEquals(2, reading.count);
            assertEquals(6L, reading.totalSize);
            assertEquals(Map.of("names", List.of("d", "g")), reading.content);
        } finally {
            server.stop();
        }
    }
}

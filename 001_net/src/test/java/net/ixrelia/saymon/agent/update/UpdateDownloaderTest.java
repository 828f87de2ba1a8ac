package net.ixrelia.saymon.agent.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.ixrelia.saymon.agent.AgentDaemon;
import net.ixrelia.saymon.agent.AgentHarness;
import net.ixrelia.saymon.agent.backend.message.ApplicationUpdateNotification;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.config.AppInfo;
import net.ixrelia.saymon.agent.util.JsonUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Update archives are served by a JDK HTTP server on 127.0.0.1.
 */
class UpdateDownloaderTest {
    private static HttpServer server;
    private static String url;
    private static String md5;

    @BeforeAll
    static void serve() throws Exception {
        var zip = new ByteArrayOutputStream();
        try (var out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("README-update.txt"));
            out.write("4.0.1".getBytes(StandardCharsets.UTF_8));
        }
        byte[] archive = zip.toByteArray();
        // The hex MD5 of the archive is sent in the notices. The refusal test also sends a
        // checksum that does not match it.
        md5 = Hashing.md5().hashBytes(archive).toString();
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.zip", exchange -> {
            exchange.sendResponseHeaders(200, archive.length);
            exchange.getResponseBody().write(archive);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServing() {
        server.stop(0);
    }

    /**
     * The agent runs in a JVM of its own, started as its launcher starts it, so that the test sees
     * the process end.
     */
    @Test
    void newerVersionIsUnpackedAndTheAgentProcessEnds() throws Exception {
        // This directory is the agent's working directory. It also receives agent.log and the
        // unpacked update.
        Path directory = Files.createTempDirectory("update");
        Path config = directory.resolve("agent.properties");
        // Fresh ports give this agent's trap and syslog receivers ports of their own.
        Files.writeString(config, "kafka.bootstrap.servers=" + AgentHarness.standIn().bootstrap() + "\nagent.id=7103\n"
                + "agent.snmpTrapEnabled=true\nagent.snmpTrapListenPort=" + AgentHarness.freePort() + "\n"
                + "agent.syslog.server.enabled=true\nagent.syslog.server.address=127.0.0.1\nagent.syslog.server.port="
                + AgentHarness.freePort() + "\nmetrics.buffer.in-memory.capacity=10\n");
        // The agent uses the same java binary and class path as the test. System properties point
        // it at the config file and the update directory.
        Process agent = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-DSAYMON_AGENT_CONFIG_NAME=" + config,
                "-DSAYMON_AGENT_UPDATE_DIRECTORY=" + directory, "-DSAYMON_AGENT_PUBLIC_IP_PROBE_ADDRESS=127.0.0.1",
                AgentDaemon.class.getName())
                .directory(directory.toFile()).redirectErrorStream(true).redirectOutput(directory.resolve("agent.log").toFile()).start();
        try {
            // This wait is longer than elsewhere because a new JVM has to start first.
            AgentHarness.await("AGENT_GET_TASKS", l -> l.contains("\"7103\""), Duration.ofSeconds(60));
            AgentHarness.standIn().send("AGENT_UPDATE",
                    "{\"downloadUrl\":\"" + url + "/update.zip\",\"version\":\"4.0.1\",\"md5\":\"" + md5 + "\"}");
            // No thread of the agent's may keep the process alive once the context is closed.
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS), () -> "agent still running: " + directory.resolve("agent.log"));
        } finally {
            // This kills the agent if it did not exit in time, and does nothing once it has ended.
            agent.destroyForcibly();
        }
        // The entry written in serve() must end up unpacked below saymon-agent-update.
        assertEquals("4.0.1", Files.readString(directory.resolve("saymon-agent-update/README-update.txt")));
    }

    @Test
    void equalCorruptAndMissingUpdatesAreRefused() throws Exception {
        // The directory is not created here, so its absence at the end shows that no notice
        // unpacked anything.
        Path directory = Files.createTempDirectory("update").resolve("saymon-agent-update");
        try (var context = new GenericApplicationContext()) {
            context.refresh();
            var downloader = new UpdateDownloader(context, new AgentProperties(Map.of("kafka.bootstrap.servers", "127.0.0.1:1"),
                    AppInfo.lookupBuildMetadata(), null, directory));
            // In order: version 4.0.0, a checksum that does not match the archive, and a URL the
            // server answers with 404.
            for (String notice : new String[] {
                    "{\"downloadUrl\":\"" + url + "/update.zip\",\"version\":\"4.0.0\",\"md5\":\"" + md5 + "\"}",
                    "{\"downloadUrl\":\"" + url + "/update.zip\",\"version\":\"4.0.1\",\"md5\":\"00000000000000000000000000000000\"}",
                    "{\"downloadUrl\":\"" + url + "/missing.zip\",\"version\":\"4.0.1\",\"md5\":\"" + md5 + "\"}"}) {
                downloader.handleUpdateRequest(JsonUtils.from(notice, ApplicationUpdateNotification.class));
            }
            // A refused update must leave the context open, unlike the accepted one, which ends
            // the process.
            assertTrue(context.isActive());
            assertFalse(Files.exists(directory));
        }
    }
}

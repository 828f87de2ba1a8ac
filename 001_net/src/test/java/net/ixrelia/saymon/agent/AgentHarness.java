package net.ixrelia.saymon.agent;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.ixrelia.saymon.agent.config.AgentSpringConfiguration;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.ServerStandIn;

/**
 * Test helper: one server stand-in with its Kafka broker for the whole test JVM, and agents
 * started the way {@link AgentDaemon#main} starts them, from a configuration file.
 */
public final class AgentHarness {
    private static ServerStandIn standIn;
    private static final List<String> received = new CopyOnWriteArrayList<>();

    private AgentHarness() {
    }

    public static synchronized ServerStandIn standIn() throws Exception {
        if (standIn == null) {
            standIn = new ServerStandIn(freePort(), freePort(), received::add);
        }
        return standIn;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket is closed on return, so only the number
        // is handed on.
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts an agent whose configuration is the given settings plus the stand-in's broker.
     */
    public static ConfigurableApplicationContext startAgent(Map<String, String> settings) throws Exception {
        var properties = new Properties();
        properties.put("kafka.bootstrap.servers", standIn().bootstrap());
        // Added after the broker address, so the caller's settings override
        // kafka.bootstrap.servers.
        properties.putAll(settings);
        Path config = Files.createTempFile("agent", ".properties");
        try (var writer = Files.newBufferedWriter(config)) {
            properties.store(writer, null);
        }
        // The property is JVM-wide, so each agent start replaces the file name the previous one
        // used.
        System.setProperty("SAYMON_AGENT_CONFIG_NAME", config.toString());
        var context = new AnnotationConfigApplicationContext(AgentSpringConfiguration.class);
        context.getBean(AgentDaemon.class).start();
        return context;
    }

    public static long count(String topic, Predicate<String> match) {
        // The trailing space keeps a topic from matching a longer topic that starts with the same
        // name.
        return received.stream().filter(line -> line.startsWith(topic + " ") && match.test(line)).count();
    }

    /**
     * Waits for a line "TOPIC key value" printed by the stand-in whose topic is the given one and
     * that matches; fails after the timeout.
     */
    public static String await(String topic, Predicate<String> match, Duration timeout) throws InterruptedException {
        // Based on nanoTime, so wall-clock changes can't shorten or stretch the wait.
        long deadline = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < deadline) {
            for (String line : received) {
                if (line.startsWith(topic + " ") && match.test(line)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No message on " + topic + " within " + timeout);
    }
}

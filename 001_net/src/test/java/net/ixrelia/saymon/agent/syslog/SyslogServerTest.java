package net.ixrelia.saymon.agent.syslog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import net.ixrelia.saymon.agent.AgentHarness;
import net.ixrelia.saymon.agent.backend.MessagePublisher;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SyslogServerTest {

    @Test
    void udpMessagesInBothFormatsArePublished() throws Exception {
        int port;
        try (var socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        try (var agent = AgentHarness.startAgent(Map.of("agent.id", "7102", "agent.syslog.server.enabled", "true",
                "agent.syslog.server.address", "127.0.0.1", "agent.syslog.server.port", String.valueOf(port)));
             var socket = new DatagramSocket()) {
            var timeout = Duration.ofSeconds(30);
            AgentHarness.await("AGENT_GET_TASKS", l -> l.contains("\"7102\""), timeout);
            // The first line is RFC 3164 and the second RFC 5424. Each ends in its own text so the
            // awaits can tell them apart.
            for (String line : new String[] {"<13>Dec 12 14:00:00 host1 app1: rfc3164-line",
                    "<165>1 2026-12-12T14:00:00.000Z host2 app2 77 ID47 [ex@32473 k=\"v\"] rfc5424-line"}) {
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
            }
            // Priority 13 is facility 1 and severity 5 (1*8 + 5), so the published level is 5.
            AgentHarness.await("SYSLOG_EVENT", l -> l.contains("rfc3164-line") && l.contains("\"level\":5"), timeout);
            // From RFC 5424 the APP-NAME, the MSGID and the structured-data element, as a nested
            // object of its parameters, must all be published.
            AgentHarness.await("SYSLOG_EVENT", l -> l.contains("rfc5424-line") && l.contains("\"appName\":\"app2\"")
                    && l.contains("\"messageId\":\"ID47\"") && l.contains("\"ex@32473\":{\"k\":\"v\"}"), timeout);
        }
    }

    @Test
    void disabledServerClosesWithoutError() {
        // This collects Spring's log events during both the refresh and the close of the context.
        var log = new ListAppender<ILoggingEvent>();
        log.start();
        ((Logger) LoggerFactory.getLogger("org.springframework")).addAppender(log);
        try (var context = new AnnotationConfigApplicationContext()) {
            context.registerBean(SyslogServerProperties.class, () -> new SyslogServerProperties(Map.of()));
            // Every call on this publisher returns null, so nothing is published.
            context.registerBean(MessagePublisher.class, () -> (MessagePublisher) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {MessagePublisher.class}, (proxy, method, args) -> null));
            context.register(SyslogServerConfig.class);
            context.refresh();
        } finally {
            ((Logger) LoggerFactory.getLogger("org.springframework")).detachAppender(log);
        }
        // The context is closed before the appender is detached, so warnings from shutdown are
        // counted too.
        assertEquals(0, log.list.stream().filter(e -> e.getLevel().isGreaterOrEqual(Level.WARN)).count());
    }
}

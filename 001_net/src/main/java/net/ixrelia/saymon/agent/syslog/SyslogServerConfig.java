/*
 * Wires a UDP syslog listener into Spring. A single-thread executor bean runs the server loop. The
 * server bean is built from SyslogServerProperties and registers itself as its own event handler,
 * so each received message becomes a SyslogEvent that is handed to the MessagePublisher. The
 * server is initialized with its config before it is submitted to the executor.
 */
package net.ixrelia.saymon.agent.syslog;

import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ixrelia.saymon.agent.backend.MessagePublisher;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.SyslogServerSessionlessEventHandlerIF;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SyslogServerConfig {

    /**
     * Its one thread is taken by the server's run loop, which server() submits.
     */
    @Bean("syslogServerExecutor")
    public ExecutorService serverExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    @Bean
    public DefaultServer server(@Qualifier("syslogServerExecutor") ExecutorService executorService,
                                SyslogServerProperties properties,
                                MessagePublisher messagePublisher) {
        var server = new DefaultServer(messagePublisher);
        // When disabled, there is no server bean (an uninitialized server fails in its shutdown
        // destroy method), and the unused executor is stopped at once.
        if (!properties.enabled()) {
            executorService.shutdownNow();
            return null;
        }

        var config = new UDPNetSyslogServerConfig();
        config.setHost(properties.address());
        config.setPort(properties.port());
        // Structured parsing is turned on so events can arrive as StructuredSyslogServerEvent,
        // which SyslogEvent.of reads in full.
        config.setUseStructuredData(true);
        // The server is its own handler, so its event and exception methods receive what it reads.
        config.addEventHandler(server);
        // The protocol is stored uppercase in the properties and lowered here, so the default
        // "UDP" is passed as "udp". This call must come before the submit below, so the server
        // holds its config when its loop starts.
        server.initialize(properties.protocol().toLowerCase(), config);
        // submit returns at once, so bean creation does not wait on the receive loop.
        executorService.submit(server);
        return server;
    }

    public static class DefaultServer extends UDPNetSyslogServer implements SyslogServerSessionlessEventHandlerIF {
        private static final Logger log = LoggerFactory.getLogger(DefaultServer.class);

        private final MessagePublisher messagePublisher;

        public DefaultServer(MessagePublisher messagePublisher) {
            this.messagePublisher = messagePublisher;
        }

        @Override
        public void event(SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event) {
            // Called on the server thread for each received event; the sender is the SocketAddress
            // in its toString form.
            messagePublisher.publish(SyslogEvent.of(socketAddress.toString(), event));
        }

        @Override
        public void exception(SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
            // Receive errors are only logged; nothing is published for them.
            log.error(exception.getMessage(), exception);
        }

        @Override
        public void initialize(SyslogServerIF syslogServer) {
            log.info("start syslog server {}://{}:{}",
                    syslogServer.getProtocol(),
                    syslogServer.getConfig().getHost(),
                    syslogServer.getConfig().getPort());
        }

        @Override
        public void destroy(SyslogServerIF syslogServer) {
            log.info("destroy syslog server");
        }
    }
}

package net.ixrelia.saymon.agent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AgentPropertiesTest {

    @Test
    void brokerAddressComesFromKafkaSettingsOrServerHost() {
        // An agent id alone gives the broker no address, so construction fails.
        var error = assertThrows(AgentConfigurationException.class,
                () -> new AgentProperties(Map.of("agent.id", "7"), null, null, null));
        assertEquals("Neither kafka.bootstrap.servers nor server.host are configured.", error.getMessage());

        // server.host gets port 9092, server.secure "true" gives SSL, and "kafka.acks" loses its
        // prefix to become "acks".
        var kafka = new AgentProperties(Map.of("server.host", "127.0.0.1", "server.secure", "true",
                "kafka.acks", "all"), null, null, null).kafka();
        assertEquals(Map.of("bootstrap.servers", "127.0.0.1:9092", "security.protocol", "SSL", "acks", "all"), kafka);
    }
}

package net.ixrelia.saymon.agent.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.ixrelia.saymon.agent.AgentHarness;
import net.ixrelia.saymon.agent.discovery.networkhost.NetworkHost;
import net.ixrelia.saymon.agent.discovery.networkhost.NetworkHostDiscovery;
import net.ixrelia.saymon.agent.localstorage.jsonfile.JsonFileLocalStorage;
import net.ixrelia.saymon.agent.net.IpV4AddressSpace;

import org.junit.jupiter.api.Test;

/**
 * Discovery probes a 127.0.0.x address space only: the agent's own range comes from the host's
 * interface and is never scanned here.
 */
class DiscoveryTest {

    @Test
    void reachableHostsOfTheAddressSpaceAreFound() throws Exception {
        var hosts = NetworkHostDiscovery.fromAddressSpace(IpV4AddressSpace.fromIpAndMask("127.0.0.1", "255.255.255.252"))
                .run().map(NetworkHost::getAddress).collectList().block(Duration.ofSeconds(30));
        // Both answer through loopback and come back in address order.
        assertEquals(List.of(InetAddress.getByName("127.0.0.1"), InetAddress.getByName("127.0.0.2")), hosts);
    }

    @Test
    void acknowledgedHostIsStored() throws Exception {
        Path stored = Path.of("storage", "network-discovery.json");
        // Deleted first, so the wait below sees only a file written by this run.
        Files.deleteIfExists(stored);
        try (var agent = AgentHarness.startAgent(Map.of("agent.id", "7104"))) {
            AgentHarness.await("AGENT_GET_TASKS", l -> l.contains("\"7104\""), Duration.ofSeconds(30));
            // Acknowledges one host, identified by its address as discoveryId.
            AgentHarness.standIn().send("AGENT_EVENTS_7104", "{\"type\":\"discovery-ack\",\"body\":{\"discoveryId\":\"127.0.0.2\"}}");
            // Waits at most 100 × 100 ms = 10 s. A timeout doesn't fail here; the assertion after
            // closing does.
            for (int i = 0; i < 100 && !Files.exists(stored); i++) {
                Thread.sleep(100);
            }
        }
        // Later runs of the agent's discovery skip the hosts stored at the current schema version.
        var collection = new JsonFileLocalStorage().getCollection("network-discovery", NetworkDiscoveryInformation.class);
        assertEquals(1, collection.get("127.0.0.2").orElseThrow().schemaVersion);
    }
}

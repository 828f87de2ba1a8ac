package net.ixrelia.saymon.agent.snmp;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Map;

import net.ixrelia.saymon.agent.AgentHarness;
import net.ixrelia.saymon.agent.snmp.log.Slf4JLogFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Traps of each SNMP version sent with snmp4j to the agent's receiver on 127.0.0.1, and the
 * config-change that moves the receiver.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnmpTrapTest {
    /**
     * Every await in this class allows 30 seconds, since the agent starts and publishes
     * asynchronously.
     */
    private static final Duration timeout = Duration.ofSeconds(30);
    /**
     * Every trap carries this varbind with a distinct text, and the awaits find each trap by that
     * text.
     */
    private static final OID marker = new OID("1.3.6.1.2.1.1.5.0");
    private ConfigurableApplicationContext agent;
    private Snmp sender;
    private int port;

    @BeforeAll
    void start() throws Exception {
        // Port 0 lets the OS choose a free port. The socket is closed at once so the agent can
        // bind that port itself.
        try (var socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        agent = AgentHarness.startAgent(Map.of("agent.id", "7101", "agent.snmpTrapEnabled", "true",
                "agent.snmpTrapListenPort", String.valueOf(port), "agent.snmpTrapUsmUser", "trapuser",
                "agent.snmpTrapUsmAuthenticationPassword", "authpass1", "agent.snmpTrapUsmPrivacyPassword", "privpass1"));
        // The agent asks for the tasks of id 7101 only once it is running, so no trap is sent
        // before the receiver exists.
        AgentHarness.await("AGENT_GET_TASKS", l -> l.contains("\"7101\""), timeout);

        // The sender has its own engine id. A trap's sender is the authoritative engine, so the v3
        // keys are localized to this id.
        byte[] engineId = MPv3.createLocalEngineID(new OctetString("sender"));
        var usm = new USM(SecurityProtocols.getInstance(), new OctetString(engineId), 0);
        // The user name and both passwords must match the agent.snmpTrapUsm* properties passed
        // above.
        usm.addUser(new UsmUser(new OctetString("trapuser"), AuthMD5.ID, new OctetString("authpass1"),
                PrivAES128.ID, new OctetString("privpass1")));
        // All three models share one dispatcher, so the same Snmp instance can send v1, v2c and v3
        // traps.
        var dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(engineId, null, SecurityProtocols.getInstance(),
                new SecurityModels().addSecurityModel(usm), CounterSupport.getInstance()));
        sender = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
        sender.listen();
    }

    @AfterAll
    void stop() throws Exception {
        sender.close();
        agent.close();
    }

    @Test
    @Order(1)
    void trapsOfEachVersionArePublishedKeyedByTheirOrigin() throws Exception {
        var v1 = new PDUv1();
        v1.setType(PDU.V1TRAP);
        v1.setEnterprise(new OID("1.3.6.1.4.1.8072.2.3"));
        v1.setAgentAddress(new IpAddress("127.0.0.9"));
        v1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        v1.setSpecificTrap(17);
        send(v1, community(SnmpConstants.version1), "v1-trap");
        send(new PDU(), community(SnmpConstants.version2c), "v2c-trap");
        // The empty engine id makes snmp4j use the local engine id, since the sender of a trap is
        // authoritative.
        var v3 = new UserTarget<UdpAddress>(new UdpAddress("127.0.0.1/" + port), new OctetString("trapuser"), new byte[0]);
        v3.setSecurityLevel(SecurityLevel.AUTH_PRIV);
        send(new ScopedPDU(), v3, "v3-trap");

        // The trailing space keeps a longer key that starts with the same digits from matching.
        AgentHarness.await("SNMP_TRAP", l -> l.startsWith("SNMP_TRAP 127.0.0.9 ") && l.contains("\"v1-trap\"")
                && l.contains("\"specificTrap\":17"), timeout);
        AgentHarness.await("SNMP_TRAP", l -> l.startsWith("SNMP_TRAP 127.0.0.1 ") && l.contains("\"v2c-trap\""), timeout);
        AgentHarness.await("SNMP_TRAP", l -> l.startsWith("SNMP_TRAP 127.0.0.1 ") && l.contains("\"v3-trap\""), timeout);
        // snmp4j's own messages (e.g. a dropped v3 trap) go to the agent's log.
        assertInstanceOf(Slf4JLogFactory.class, LogFactory.getLogFactory());
    }

    @Test
    @Order(2)
    void configChangeMovesTheReceiver() throws Exception {
        // This test moves to a fresh port. community() reads the field, so every later send
        // targets the new receiver.
        try (var socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        AgentHarness.standIn().send("AGENT_EVENTS_7101", "{\"type\":\"config-change\",\"body\":{"
                + "\"agent.snmpTrapEnabled\":\"true\",\"agent.snmpTrapListenPort\":\"" + port + "\"}}");
        // The receiver moves once the agent has read the message; traps sent before are lost.
        long deadline = System.nanoTime() + timeout.toNanos();
        // A trap sent before the move is lost, so it is resent every 500 ms until one is published
        // or the deadline passes.
        while (AgentHarness.count("SNMP_TRAP", l -> l.contains("\"moved-trap\"")) == 0 && System.nanoTime() < deadline) {
            send(new PDU(), community(SnmpConstants.version2c), "moved-trap");
            Thread.sleep(500);
        }
        assertTrue(AgentHarness.count("SNMP_TRAP", l -> l.contains("\"moved-trap\"")) > 0);
    }

    private CommunityTarget<UdpAddress> community(int version) {
        var target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
        target.setVersion(version);
        return target;
    }

    /**
     * v2c and v3 traps need sysUpTime and snmpTrapOID as their first two varbinds, while v1 keeps
     * these in header fields. The marker always comes last.
     */
    private void send(PDU pdu, Target<UdpAddress> target, String text) throws Exception {
        if (!(pdu instanceof PDUv1)) {
            pdu.setType(PDU.TRAP);
            pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(1)));
            pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.coldStart));
        }
        pdu.add(new VariableBinding(marker, new OctetString(text)));
        // Traps are unconfirmed, so send returns without any reply. The awaits are the only check
        // of delivery.
        sender.send(pdu, target);
    }
}

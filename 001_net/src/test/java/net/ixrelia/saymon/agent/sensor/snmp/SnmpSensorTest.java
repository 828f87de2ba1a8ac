package net.ixrelia.saymon.agent.sensor.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import net.ixrelia.saymon.agent.AgentHarness;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** snmp4j itself is the peer: a responder over a small MIB, with a v3 user "u" (SHA, AES), and a v3 trap sender. */
class SnmpSensorTest {

    /**
     * A TreeMap keeps OIDs in order, so higherEntry gives the next OID that GETNEXT and GETBULK
     * step to.
     */
    private static final TreeMap<OID, Variable> MIB = new TreeMap<>(Map.of(
            new OID("1.3.6.1.2.1.1.1.0"), new OctetString("box"), new OID("1.3.6.1.2.1.1.3.0"), new Integer32(42),
            new OID("1.3.6.1.2.1.2.1.0"), new Integer32(2), new OID("1.3.6.1.2.1.2.2.1.1.1"), new Integer32(1)));
    private static Snmp agent;
    private static int port;

    @BeforeAll
    static void startAgent() throws Exception {
        // The default auth and privacy protocols must be registered before users that name SHA,
        // MD5 and AES.
        SecurityProtocols.getInstance().addDefaultProtocols();
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        // "u" serves the polls; "trapuser" signs the trap sent to the agent in the v3 test, which
        // is started with the same passwords.
        usm.addUser(new UsmUser(new OctetString("u"), AuthSHA.ID, new OctetString("authpass1"), PrivAES128.ID, new OctetString("privpass1")));
        usm.addUser(new UsmUser(new OctetString("trapuser"), AuthMD5.ID, new OctetString("authpass1"), PrivAES128.ID, new OctetString("privpass1")));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        // snmp4j writes addresses as host/port; port 0 picks a free one, known only after
        // listen().
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        agent = new Snmp(dispatcher, transport);
        agent.addCommandResponder(new CommandResponder() {
          @Override
          public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
            PDU request = event.getPDU();
            // The clone keeps the request's PDU class, so a v3 request is answered with a scoped
            // PDU; clear() drops the copied bindings.
            PDU response = (PDU) request.clone();
            response.clear();
            response.setType(PDU.RESPONSE);
            response.setRequestID(request.getRequestID());
            for (VariableBinding vb : request.getVariableBindings()) {
                OID oid = vb.getOid();
                // GETBULK answers maxRepetitions rows per binding; GET and GETNEXT answer one.
                int count = request.getType() == PDU.GETBULK ? request.getMaxRepetitions() : 1;
                for (int i = 0; i < count; i++) {
                    // GET looks up the exact OID and answers noSuchObject if it is absent; the
                    // others answer the next entry, or endOfMibView past the last one.
                    var next = request.getType() == PDU.GET ? null : MIB.higherEntry(oid);
                    Variable value = request.getType() == PDU.GET ? MIB.getOrDefault(oid, Null.noSuchObject)
                            : next == null ? Null.endOfMibView : next.getValue();
                    // The OID moves on with each row so repeated rows walk forward; at the end it
                    // stays where it was.
                    oid = next == null ? oid : next.getKey();
                    response.add(new VariableBinding(oid, value));
                }
            }
            try {
                event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                        event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                        event.getStateReference(), new StatusInformation());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Marks the request as answered so the dispatcher does not hand it on.
            event.setProcessed(true);
          }
        });
        agent.listen();
        // Read after listen(), when the free port has been bound.
        port = transport.getListenAddress().getPort();
    }

    @AfterAll
    static void stopAgent() throws Exception {
        agent.close();
    }

    private static Object read(String payload) throws Exception {
        return SensorTestSupport.read("{\"entityId\":\"n\",\"entityType\":\"obj\",\"type\":\"snmpGet\",\"payload\":{\"host\":\"127.0.0.1\",\"port\":"
                + port + "," + payload + "}}", new SnmpSensorFactory());
    }

    /** No suffix is a GET, "." walks the subtree, ".." is a GETNEXT. */
    @Test
    void v2cGetWalkAndGetNext() throws Exception {
        // The plain OID is a GET giving "box"; "1.3.6.1.2.1.2." walks to 2.1.0 and 2.2.1.1.1; the
        // ".." suffix steps to 1.3.0 giving 42.
        assertEquals(Map.of("1.3.6.1.2.1.1.1.0", "box", "1.3.6.1.2.1.1.3.0", 42, "1.3.6.1.2.1.2.1.0", 2, "1.3.6.1.2.1.2.2.1.1.1", 1),
                read("\"snmpVersion\":\"2c\",\"community\":\"public\",\"convertResultToNumbers\":true,"
                        + "\"oid\":\"1.3.6.1.2.1.1.1.0 1.3.6.1.2.1.2. 1.3.6.1.2.1.1.1.0..\""));
    }

    /** A host that cannot be resolved fails the reading and leaves no socket bound. */
    @Test
    void unresolvableHostLeavesNoSocketOpen() throws Exception {
        // This cast needs a Unix-like JVM; elsewhere the test fails with ClassCastException.
        var os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        // Ten failed reads against a slack of 5 descriptors: one socket left open per read would
        // exceed it.
        for (int i = 0; i < 10; i++) {
            // "[bad" cannot be resolved as a host name.
            assertThrows(SensorException.class, () -> SensorTestSupport.read("{\"entityId\":\"n\",\"entityType\":\"obj\",\"type\":\"snmpGet\","
                    + "\"payload\":{\"host\":\"[bad\",\"port\":" + port + ",\"oid\":\"1.3.6.1.2.1.1.1.0\"}}", new SnmpSensorFactory()));
        }
        assertTrue(os.getOpenFileDescriptorCount() < before + 5);
    }

    /** The v3 user of a poll stays in its session: the agent's v3 trap receiver still knows its own user after it. */
    @Test
    void v3AuthPrivGetLeavesTheTrapReceiversUser() throws Exception {
        int trapPort = AgentHarness.freePort();
        // A separate agent listens for v3 traps as "trapuser"; closing it at the end of the block
        // stops it.
        try (var receiver = AgentHarness.startAgent(Map.of("agent.id", "7102", "agent.snmpTrapEnabled", "true",
                "agent.snmpTrapListenPort", String.valueOf(trapPort), "agent.snmpTrapUsmUser", "trapuser",
                "agent.snmpTrapUsmAuthenticationPassword", "authpass1", "agent.snmpTrapUsmPrivacyPassword", "privpass1"))) {
            // The poll runs first, with user "u" and SHA and AES, before any trap is sent.
            assertEquals(Map.of("1.3.6.1.2.1.1.1.0", "box"), read("\"snmpVersion\":\"3\",\"securityName\":\"u\",\"authProtocol\":\"sha\","
                    + "\"authPass\":\"authpass1\",\"privProtocol\":\"aes\",\"privPass\":\"privpass1\",\"oid\":\"1.3.6.1.2.1.1.1.0\""));
            // sysUpTime and snmpTrapOID come first, as SNMPv2 and v3 traps require.
            var trap = new ScopedPDU();
            trap.setType(PDU.TRAP);
            trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(1)));
            trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.coldStart));
            trap.add(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("after-v3-get")));
            var target = new UserTarget<UdpAddress>(new UdpAddress("127.0.0.1/" + trapPort), new OctetString("trapuser"), new byte[0]);
            // AUTH_PRIV makes the trap authenticated and encrypted, so the receiver must still
            // hold trapuser's keys to log it.
            target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
            agent.send(trap, target);
            // The bound string shows up in the receiver's SNMP_TRAP log only if the trap was
            // accepted.
            AgentHarness.await("SNMP_TRAP", l -> l.contains("\"after-v3-get\""), Duration.ofSeconds(30));
        }
    }
}

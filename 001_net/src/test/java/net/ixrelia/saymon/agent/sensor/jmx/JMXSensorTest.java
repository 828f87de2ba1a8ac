package net.ixrelia.saymon.agent.sensor.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import net.ixrelia.saymon.agent.AgentHarness;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The test JVM's platform MBean server behind RMI connectors on 127.0.0.1, one open and one with a password. */
class JMXSensorTest {

    private static JMXConnectorServer open;
    private static JMXConnectorServer secured;

    @BeforeAll
    static void startConnectors() throws Exception {
        // Set before any connector exists, so the RMI stubs they hand out point at 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        open = connector(null);
        secured = connector(credentials -> {
            // A JMX RMI client sends credentials as a String array of login and password; anything
            // else, a missing login included, is refused.
            if (credentials instanceof String[] c && "mon".equals(c[0]) && "pw".equals(c[1])) {
                return new Subject(true, java.util.Set.of(new JMXPrincipal("mon")), java.util.Set.of(), java.util.Set.of());
            }
            throw new SecurityException("Invalid credentials");
        });
    }

    private static JMXConnectorServer connector(JMXAuthenticator authenticator) throws Exception {
        int port = AgentHarness.freePort();
        // Registry and connector both listen only on loopback, with backlog 50.
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
        // Each connector gets its own registry on its own port, which goes into the service URL
        // below.
        LocateRegistry.createRegistry(port, null, loopback);
        Map<String, Object> env = new HashMap<>();
        env.put("jmx.remote.rmi.server.socket.factory", loopback);
        if (authenticator != null) {
            env.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
        }
        var server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), env, ManagementFactory.getPlatformMBeanServer());
        server.start();
        return server;
    }

    @AfterAll
    static void stopConnectors() throws Exception {
        open.stop();
        secured.stop();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(JMXConnectorServer server, String payload) {
        return (Map<String, Object>) SensorTestSupport.read("{\"entityId\":\"j1\",\"entityType\":\"obj\",\"type\":\"jmx\",\"payload\":{"
                + "\"target\":\"127.0.0.1:" + server.getAddress().getURLPath().replaceAll(".*:(\\d+)/jmxrmi", "$1") + "\"," + payload + "}}",
                new JMXSensorFactory());
    }

    /** One MBean gives its attributes flat, composite values as maps; a pattern keys each MBean by name. */
    @Test
    void readsAttributesOfAnMBeanAndAPattern() {
        var memory = read(open, "\"mBeanName\":\"java.lang:type=Memory\"");
        // Composite attribute values come back as maps of their items.
        assertTrue(((Map<?, ?>) memory.get("HeapMemoryUsage")).get("used") instanceof Long);
        var threads = read(open, "\"mBeanName\":\"java.lang:type=Threading\"");
        assertTrue((int) threads.get("ThreadCount") > 0);
        var pools = read(open, "\"mBeanName\":\"java.lang:type=MemoryPool,*\"");
        // A pattern gives one entry per memory pool, keyed by the full MBean name.
        assertEquals(ManagementFactory.getMemoryPoolMXBeans().size(), pools.size());
        pools.keySet().forEach(name -> assertTrue(name.startsWith("java.lang:name="), name));
    }

    /**
     * A standard MBean: the interface name is the class name plus "MBean", and both must be
     * public.
     */
    public interface ProbeMBean {
        int getValue();

        /**
         * A setter with no getter makes "Secret" a write-only attribute.
         */
        void setSecret(String secret);

        /**
         * Reading "Broken" always fails with a checked exception.
         */
        long getBroken() throws java.io.IOException;
    }

    public static class Probe implements ProbeMBean {
        public int getValue() {
            return 42;
        }

        public void setSecret(String secret) {
        }

        public long getBroken() throws java.io.IOException {
            throw new java.io.IOException("device gone");
        }
    }

    /** A write-only attribute and a getter throwing a checked exception are skipped; the others are read. */
    @Test
    void skipsUnreadableAttributes() throws Exception {
        ObjectName name = new ObjectName("test:type=Probe");
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Probe(), name);
        try {
            // Of three attributes only "Value" is readable, so the map holds just that one.
            assertEquals(Map.of("Value", 42), read(open, "\"mBeanName\":\"test:type=Probe\""));
        } finally {
            // The platform MBean server is JVM-wide; leaving the name registered would make a
            // second registration fail.
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        }
    }

    @Test
    void readsWithPassword() {
        assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(),
                read(secured, "\"mBeanName\":\"java.lang:type=Runtime\",\"login\":\"mon\",\"password\":\"pw\"").get("VmName"));
        // A wrong password and no credentials at all must both fail the reading.
        assertThrows(SensorException.class, () -> read(secured, "\"mBeanName\":\"java.lang:type=Runtime\",\"login\":\"mon\",\"password\":\"no\""));
        assertThrows(SensorException.class, () -> read(secured, "\"mBeanName\":\"java.lang:type=Runtime\""));
    }
}

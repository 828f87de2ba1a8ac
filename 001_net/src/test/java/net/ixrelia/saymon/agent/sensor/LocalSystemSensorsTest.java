package net.ixrelia.saymon.agent.sensor;

import static net.ixrelia.saymon.agent.sensor.SensorTestSupport.osRuntime;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.config.SnmpProperties;
import net.ixrelia.saymon.agent.handler.SensorTaskScheduler;
import net.ixrelia.saymon.agent.sensor.cpu.CpuSensorFactory;
import net.ixrelia.saymon.agent.sensor.cpu.CpuSensorReading;
import net.ixrelia.saymon.agent.sensor.filesystem.MountedFileSystemSensorFactory;
import net.ixrelia.saymon.agent.sensor.filesystem.MountedFileSystemSensorReading;
import net.ixrelia.saymon.agent.sensor.memory.MemorySensorFactory;
import net.ixrelia.saymon.agent.sensor.memory.MemorySensorReading;
import net.ixrelia.saymon.agent.sensor.network.local.port.LocalNetworkPortSensorFactory;
import net.ixrelia.saymon.agent.sensor.network.local.port.LocalPortSensorReading;
import net.ixrelia.saymon.agent.sensor.network.local.stat.InterfaceSensorReading;
import net.ixrelia.saymon.agent.sensor.network.local.stat.NetworkStatSensorFactory;
import net.ixrelia.saymon.agent.sensor.process.ProcessInfoSensorFactory;
import net.ixrelia.saymon.agent.sensor.process.ProcessInfoSensorReading;
import net.ixrelia.saymon.agent.sensor.process.ProcessPredicate;
import net.ixrelia.saymon.agent.sensor.watchdog.AgentWatchdogSensorFactory;
import net.ixrelia.saymon.agent.sensor.watchdog.AgentWatchdogSensorReading;
import net.ixrelia.saymon.agent.snmp.SnmpTrapReceiver;
import net.ixrelia.saymon.agent.task.SensorTask;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oshi.software.os.OSProcess;

/** The local sensors, each read from its task JSON through the registry, on this host. */
class LocalSystemSensorsTest {

    private static Process sleep;

    @BeforeAll
    static void startSleep() throws Exception {
        // The unusual argument lets the process query match exactly this process, and 30 s
        // outlasts the tests of this class.
        sleep = new ProcessBuilder("sleep", "30.4242").start();
    }

    @AfterAll
    static void stopSleep() {
        // Stopped so the process doesn't outlive the test class.
        sleep.destroy();
    }

    private static String task(String type, String payload) {
        return "{\"entityId\":\"l\",\"entityType\":\"obj\",\"type\":\"" + type + "\",\"payload\":" + payload + "}";
    }

    @Test
    @SuppressWarnings("unchecked")
    void ram() {
        var r = (Map<String, MemorySensorReading>) SensorTestSupport.read(task("ram", "{}"), new MemorySensorFactory(osRuntime));
        var mem = r.get("MEM");
        assertTrue(mem.getBytesTotal() > 0);
        // For physical memory, used plus available equals total.
        assertEquals(mem.getBytesTotal(), mem.getBytesUsed() + mem.getBytesAvailable());
        // TOTAL adds MEM and SWAP.
        assertEquals(mem.getBytesTotal() + r.get("SWAP").getBytesTotal(), r.get("TOTAL").getBytesTotal());
    }

    /** Percentages come from the ticks between two readings and add up to 100. */
    @Test
    void cpu() throws Exception {
        var sensor = SensorTestSupport.sensor(task("cpu", "{}"), new CpuSensorFactory(osRuntime));
        assertTrue(sensor.getResultMetadata().isPresent());
        // Lets ticks accumulate between the two readings the percentages come from.
        Thread.sleep(300);
        var r = (CpuSensorReading) sensor.getReadings();
        var p = r.getPercentageUsage();
        assertTrue(r.getCpuInformation().logicalCores() > 0);
        // The 0.01 tolerance absorbs floating-point rounding in the eight shares.
        assertEquals(100, p.getUser() + p.getSystem() + p.getNice() + p.getIdle() + p.getWait() + p.getIrq()
                + p.getSoftIrq() + p.getStolen(), 0.01);
        // Combined counts everything except idle and wait, e.g. idle 90 and wait 2 give 8.
        assertEquals(100 - p.getIdle() - p.getWait(), p.getCombined(), 0.01);
    }

    @Test
    @SuppressWarnings("unchecked")
    void hdd() {
        var r = (Map<String, MountedFileSystemSensorReading>) SensorTestSupport.read(task("hdd", "{\"fullList\":false}"),
                new MountedFileSystemSensorFactory(osRuntime));
        // Keyed by mount point; "/" requires a Unix-like host.
        var root = r.get("/");
        assertEquals("LOCAL_DISK", root.getDeviceType());
        assertEquals(root.getBytesTotal(), root.getBytesUsed() + root.getBytesAvailable());
        // For example, 25 bytes used of 100 gives 25.0.
        assertEquals(100.0 * root.getBytesUsed() / root.getBytesTotal(), root.getPercentUsed(), 1e-9);
    }

    @Test
    @SuppressWarnings("unchecked")
    void networkStat() {
        var r = (Map<String, InterfaceSensorReading>) SensorTestSupport.read(task("networkStat", "{}"),
                new NetworkStatSensorFactory(osRuntime));
        assertFalse(r.isEmpty());
        // Each interface's map key is its own name.
        r.forEach((name, reading) -> assertEquals(name, reading.getName()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void processInfo() {
        var r = (List<ProcessInfoSensorReading>) SensorTestSupport.read(
                task("processInfo", "{\"processQuery\":\"Exe.Name.ew=sleep,Args.*.ct=30.4242\"}"),
                new ProcessInfoSensorFactory(osRuntime));
        assertEquals(1, r.size());
        assertEquals(sleep.pid(), r.get(0).getProcessId());
        assertEquals(List.of("sleep", "30.4242"), r.get(0).getArguments());
    }

    /** Sigar PTQL forms: names and arguments match ignoring case; other queries are refused. */
    @Test
    void processQueryForms() {
        OSProcess p = osRuntime.systemInfo().getOperatingSystem().getProcess((int) sleep.pid());
        // Matches "SLEEP" even though the case differs.
        assertTrue(ProcessPredicate.from("State.Name.eq=SLEEP").test(p));
        assertTrue(ProcessPredicate.from("Args.*.ct=30.42").test(p));
        // Both conditions must hold, and "31" is in no argument. The space after the comma is
        // accepted.
        assertFalse(ProcessPredicate.from("Exe.Name.ew=sleep, Args.*.ct=31").test(p));
        assertFalse(ProcessPredicate.from("Exe.Name.ew=java").test(p));
        // A bare name is not a query form and is refused.
        assertThrows(NotImplementedException.class, () -> ProcessPredicate.from("sleep"));
    }

    /** Java sockets stand in OSHI's table as tcp6/udp6 with an IPv4-mapped address. */
    @Test
    void localNetworkPort() throws Exception {
        var factory = new LocalNetworkPortSensorFactory(osRuntime);
        var lo = InetAddress.getByName("127.0.0.1");
        try (var tcp = new ServerSocket(0, 1, lo); var udp = new DatagramSocket(0, lo)) {
            // Each entry completes the payload JSON with protocol and port. The text after the
            // last ':' is the port.
            for (var c : List.of("TCP\",\"port\":" + tcp.getLocalPort(), "UDP\",\"port\":" + udp.getLocalPort())) {
                var r = (LocalPortSensorReading) SensorTestSupport.read(task("localNetworkPort", "{\"protocol\":\"" + c + "}"), factory);
                assertTrue(r.success);
                assertEquals("127.0.0.1:" + c.substring(c.lastIndexOf(':') + 1), r.listenAddress);
                // The sockets belong to this JVM, so the owning process is the current one.
                assertEquals(ProcessHandle.current().pid(), r.processId);
            }
            var none = (LocalPortSensorReading) SensorTestSupport.read(
                    task("localNetworkPort", "{\"protocol\":\"UDP\",\"port\":" + tcp.getLocalPort() + "}"), factory);
            assertFalse(none.success);
            assertNull(none.listenAddress);
        }
    }

    @Test
    void agentWatchdog() throws Exception {
        // Only the task count is read here, fixed at 7.
        var scheduler = new SensorTaskScheduler() {
            public int getTasksNumber() { return 7; }
            public void schedule(Collection<SensorTask> task) { }
            public void scheduleOnce(SensorTask task) { }
            public void close() { }
        };
        var publisher = (MessagePublisher) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MessagePublisher.class}, (proxy, m, args) -> null);
        var traps = new SnmpTrapReceiver(new SnmpProperties(Map.of()), () -> "31", publisher);
        var sensor = SensorTestSupport.sensor(task("agentWatchdog", "{}"),
                new AgentWatchdogSensorFactory(scheduler, traps, osRuntime));
        sensor.getReadings();
        // The second reading comes after the first, so the trap rate spans an interval. No trap
        // arrives, so it is 0.0.
        Thread.sleep(5);
        var r = (AgentWatchdogSensorReading) sensor.getReadings();
        assertEquals(7, r.tasksNumber);
        assertEquals("127.0.0.1", r.ipAddress);
        assertEquals(0.0, r.snmpTrapsPerSecond);
        assertTrue(r.numberOfThreads > 0 && r.usedHeapMemory > 0);
        assertEquals(osRuntime.operatingSystem().getHostName().orElseThrow(), r.hostName);
        assertTrue(r.networkInterfaces.keySet().containsAll(List.of("IPv4", "IPv6")));
    }
}

/*
 * Produces a self-monitoring sensor for the agent process. createSensor captures the OS
 * abstraction, JVM runtime and memory and thread MX beans once, then returns an anonymous Sensor
 * whose getReadings fills a fresh AgentWatchdogSensorReading on each call. The reading covers JVM
 * memory, CPU load, thread count, the scheduler's task count, the SNMP trap rate and the host's
 * addresses. The trap rate comes from the difference between the receiver's running counter and
 * the values this sensor stored on its previous call, so each sensor instance keeps its own
 * baseline. A failure to enumerate network interfaces surfaces as a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.watchdog;

import com.google.common.base.StandardSystemProperty;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.ixrelia.saymon.agent.handler.SensorTaskScheduler;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.snmp.SnmpTrapReceiver;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

// TODO: Agent start information

@Component
public class AgentWatchdogSensorFactory implements SensorFactory<Void> {

    private static final Logger log = LoggerFactory.getLogger(AgentWatchdogSensorFactory.class);

    /**
     * The cast to the com.sun.management interface exposes getProcessCpuLoad; it throws
     * ClassCastException while the factory is being constructed if the platform bean does not
     * implement that interface.
     */
    private final OperatingSystemMXBean operatingSystemMXBean
            = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private final SensorTaskScheduler taskScheduler;

    private final SnmpTrapReceiver snmpTrapReceiver;

    private final OSRuntime osRuntime;

    public AgentWatchdogSensorFactory(
            @Lazy SensorTaskScheduler taskScheduler,
            SnmpTrapReceiver snmpTrapReceiver,
            OSRuntime osRuntime) {
        this.taskScheduler = taskScheduler;
        this.snmpTrapReceiver = snmpTrapReceiver;
        this.osRuntime = osRuntime;
    }

    @Override
    public Sensor createSensor(Void payload) {
        var operatingSystem = osRuntime.operatingSystem();
        var runtime = Runtime.getRuntime();
        // The runtime name and version are read once per sensor and reused as fixed strings; the
        // runtime and beans below are live objects queried on each reading.
        var runtimeName = StandardSystemProperty.JAVA_VM_NAME.value();
        var runtimeVersion = StandardSystemProperty.JAVA_VERSION.value();

        var memoryMxBean = ManagementFactory.getMemoryMXBean();
        var threadMXBean = ManagementFactory.getThreadMXBean();

        return new Sensor() {

            // These two fields form per-sensor state for the trap rate; a null timestamp means no
            // earlier reading has been taken yet.
            private final AtomicLong previousSnmpTrapsReceived = new AtomicLong(0);

            private final AtomicReference<Instant> previousSnmpTrapsTimestamp = new AtomicReference<>();

            @Override
            public Optional<ResultMetadata> getResultMetadata() {
                // The metadata is derived from the annotations on the reading class's fields.
                return Optional.of(ResultMetadata.fromClass(AgentWatchdogSensorReading.class));
            }

            @Override
            public Object getReadings() throws SensorException {
                var sensorReading = new AgentWatchdogSensorReading();
                sensorReading.freeMemory = runtime.freeMemory();
                sensorReading.totalMemory = runtime.totalMemory();
                sensorReading.maxMemory = runtime.maxMemory();
                sensorReading.runtimeName = runtimeName;
                sensorReading.runtimeVersion = runtimeVersion;

                sensorReading.usedHeapMemory = memoryMxBean.getHeapMemoryUsage().getUsed();
                sensorReading.usedNonHeapMemory = memoryMxBean.getNonHeapMemoryUsage().getUsed();

                sensorReading.processCpuLoad = getAgentCpuLoad();

                sensorReading.numberOfThreads = threadMXBean.getThreadCount();

                sensorReading.tasksNumber = taskScheduler.getTasksNumber();

                var snmpTrapsReceived = snmpTrapReceiver.trapsReceived();
                var snmpTrapsTimestamp = Instant.now();
                // getAndSet stores the current count and time as the baseline for the next call
                // and returns the previous ones in a single step.
                var previousSnmpTrapsReceived = this.previousSnmpTrapsReceived.getAndSet(snmpTrapsReceived);
                var previousSnmpTrapsTimestamp = this.previousSnmpTrapsTimestamp.getAndSet(snmpTrapsTimestamp);
                // On the first reading there is no baseline, so snmpTrapsPerSecond keeps its
                // default of 0.0.
                if (previousSnmpTrapsTimestamp != null) {
                    long durationMilliseconds = Duration.between(previousSnmpTrapsTimestamp, snmpTrapsTimestamp).toMillis();
                    // The difference is held as a double so the division below keeps its fraction.
                    // For example, 100 traps at the previous reading and 160 now, 30000 ms later,
                    // gives 60 / 30000 = 0.002 per millisecond, times 1000 = 2.0 per second.
                    double trapsPerPeriod = snmpTrapsReceived - previousSnmpTrapsReceived;
                    double trapsPerMillisecond = trapsPerPeriod / durationMilliseconds;
                    sensorReading.snmpTrapsPerSecond = trapsPerMillisecond * 1000d;
                } // else - first call, nothing to report.

                sensorReading.hostName = operatingSystem.getHostName().orElse("unknown-hostname");
                sensorReading.ipAddress = operatingSystem.getPublicIpv4Address().orElse("0.0.0.0");

                try {
                    // Addresses from all interfaces are merged into just two lists, keyed "IPv4"
                    // and "IPv6", and are not grouped per interface.
                    sensorReading.networkInterfaces = new HashMap<>();
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    List<String> ipV4 = new ArrayList<>();
                    List<String> ipV6 = new ArrayList<>();
                    for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                        // Only an interface named exactly "lo" is skipped; loopback interfaces
                        // with other names still contribute addresses.
                        if ("lo".equals(networkInterface.getName())) {
                            continue;
                        }
                        for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                            String address = inetAddress.getHostAddress();
                            // Addresses of any other InetAddress subclass are dropped.
                            if (inetAddress instanceof Inet4Address) {
                                ipV4.add(address);
                            } else if (inetAddress instanceof Inet6Address) {
                                ipV6.add(address);
                            }
                        }
                    }
                    sensorReading.networkInterfaces.put("IPv4", ipV4);
                    sensorReading.networkInterfaces.put("IPv6", ipV6);
                } catch (SocketException ex) {
                    // The whole reading fails rather than being returned without addresses.
                    throw new SensorException(ex);
                }

                return sensorReading;
            }
        };
    }

    private double getAgentCpuLoad() {
        double agentCpuLoad = operatingSystemMXBean.getProcessCpuLoad();
        // getProcessCpuLoad reports a fraction of total CPU, so scaling by 100 turns 0.25 into
        // 25.0 percent; a negative value reported when load is unavailable becomes negative here
        // too.
        return 100.0 * agentCpuLoad;
    }

    @Override
    public SensorTaskType getTaskType() {
        // This task type is the key that selects this factory for watchdog tasks.
        return SensorTaskType.agentWatchdog;
    }
}

/*
 * Reports agent health for AGENT_WATCHDOG tasks: memory, CPU load, threads, task count, host name,
 * non-loopback addresses and the SNMP trap rate. The trap rate relies on two callbacks sharing
 * state: handleSnmpTrap, called by the event bus, increments a counter, and secondTick, run every
 * second, moves that count into an accumulated average. Each reading then takes that average and
 * resets it. Event bus registration happens after injection and is undone before destruction.
 */
package net.ixrelia.saymon.agent.sensor.watchdog;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.event.SnmpTrapEvent;
import net.ixrelia.saymon.agent.handler.AgentTaskScheduler;
import net.ixrelia.saymon.agent.lang.SynchronizedCumulativeAverage;
import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.AgentWatchdogPayload;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AgentWatchdogSensorFactory extends BaseSensorFactory<AgentWatchdogPayload> {
    @Autowired
    private EventBus eventBus;
    @Autowired
    private ApplicationContext appContext;
    /**
     * Traps counted since the last one-second tick; atomic because the event handler and the
     * scheduled tick can run on different threads.
     */
    private final AtomicLong snmpTrapCounter = new AtomicLong();
    /**
     * Collects the per-second counts between readings; it is shared by the scheduled tick and
     * every sensor this factory creates.
     */
    private final SynchronizedCumulativeAverage averageTrapsPerSecond = new SynchronizedCumulativeAverage();

    @PostConstruct
    private void postConstruct() {
        // Runs after field injection, because eventBus is still null during construction.
        eventBus.register(this);
    }

    @PreDestroy
    private void preDestroy() {
        eventBus.unregister(this);
    }

    @Override
    public Sensor createSensor(final AgentWatchdogPayload payload) {
        // Resolved once when the sensor is created and captured by it for every reading.
        final OperatingSystem operatingSystem = getOperatingSystem();

        return new Sensor() {
            @Override
            public BaseSensorReading getReadings() throws SensorException {
                AgentWatchdogSensorReading sensorReading = new AgentWatchdogSensorReading();
                // Memory figures come from the Runtime carried by the payload.
                Runtime runtime = payload.getRuntime();

                sensorReading.freeMemory = runtime.freeMemory();
                sensorReading.totalMemory = runtime.totalMemory();
                sensorReading.maxMemory = runtime.maxMemory();
                sensorReading.runtimeName = payload.getRuntimeName();
                sensorReading.runtimeVersion = payload.getRuntimeVersion();

                MemoryMXBean memoryMxBean = ManagementFactory.getMemoryMXBean();
                sensorReading.usedHeapMemory = memoryMxBean.getHeapMemoryUsage().getUsed();
                sensorReading.usedNonHeapMemory = memoryMxBean.getNonHeapMemoryUsage().getUsed();

                sensorReading.processCpuLoad = operatingSystem.getAgentCpuLoad();

                sensorReading.numberOfThreads = ManagementFactory.getThreadMXBean().getThreadCount();

                // Takes the accumulated per-second counts and resets them, so each reading covers
                // only the seconds since the previous one; ticks of 3, 5 and 4 traps would average
                // 4.
                sensorReading.snmpTrapsPerSecond = averageTrapsPerSecond.getAndReset();

                // The scheduler bean is looked up from the context on each reading.
                sensorReading.tasksNumber = appContext.getBean(AgentTaskScheduler.class).getTasksNumber();

                try {
                    // If the local host cannot be resolved, hostName stays null and the reading is
                    // still returned.
                    sensorReading.hostName = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException ignored) {

                }

                try {
                    sensorReading.networkInterfaces = new HashMap<>();
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

                    List<String> ipV4 = new ArrayList<>();
                    List<String> ipV6 = new ArrayList<>();

                    for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                        // Only an interface named exactly "lo" is skipped; a loopback with another
                        // name, such as "lo0", is included.
                        if ("lo".equals(networkInterface.getName())) {
                            continue;
                        }

                        for (InetAddress inetAddress :  Collections.list(networkInterface.getInetAddresses())) {
                            String address = inetAddress.getHostAddress();
                            // Addresses that are neither IPv4 nor IPv6 are ignored.
                            if (inetAddress instanceof Inet4Address) {
                                ipV4.add(address);
                            } else if (inetAddress instanceof Inet6Address) {
                                ipV6.add(address);
                            }
                        }
                    }

                    // Both keys are always present, with empty lists when no address of that
                    // family was found.
                    sensorReading.networkInterfaces.put("IPv4", ipV4);
                    sensorReading.networkInterfaces.put("IPv6", ipV6);
                } catch (SocketException e) {
                    // A failure to enumerate interfaces fails the whole reading rather than
                    // returning partial data.
                    throw new SensorException(e);
                }

                return sensorReading;
            }
        };
    }

    @Scheduled(fixedRate = 1000)
    public void secondTick() {
        // getAndSet reads and clears in one atomic step, so a trap that arrives between the read
        // and the reset is not lost.
        averageTrapsPerSecond.add(snmpTrapCounter.getAndSet(0));
    }

    @Subscribe
    public void handleSnmpTrap(SnmpTrapEvent event) {
        // Only the number of events matters; their contents are not read.
        snmpTrapCounter.incrementAndGet();
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.AGENT_WATCHDOG;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // The metadata is derived from the annotated fields of the reading class.
        return Optional.of(ResultMetadata.fromClass(AgentWatchdogSensorReading.class));
    }

    /**
     * Public fields hold the values; the Type and ChangeRate annotations supply the metadata built
     * by getResultMetadata.
     */
    public static class AgentWatchdogSensorReading implements BaseSensorReading {
        public String runtimeName;
        public String runtimeVersion;

        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long totalMemory;

        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long freeMemory;

        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long maxMemory;

        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long usedHeapMemory;

        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long usedNonHeapMemory;

        @Type(ResultFieldMetadata.Type.PERCENTILE)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public double processCpuLoad;

        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public int numberOfThreads;

        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public long snmpTrapsPerSecond;

        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public long statNotificationsPerSecond;

        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public int tasksNumber;

        @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
        public String hostName;

        /**
         * Maps "IPv4" and "IPv6" to lists of address strings.
         */
        @Type(ResultFieldMetadata.Type.LIST)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public Map<String, List> networkInterfaces;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("runtimeName", runtimeName)
                    .add("runtimeVersion", runtimeVersion)
                    .add("totalMemory", totalMemory)
                    .add("freeMemory", freeMemory)
                    .add("maxMemory", maxMemory)
                    .add("usedHeapMemory", usedHeapMemory)
                    .add("usedNonHeapMemory", usedNonHeapMemory)
                    .add("processCpuLoad", processCpuLoad)
                    .add("numberOfThreads", numberOfThreads)
                    .add("snmpTrapsPerSecond", snmpTrapsPerSecond)
                    .add("statNotificationsPerSecond", statNotificationsPerSecond)
                    .add("tasksNumber", tasksNumber)
                    .add("hostName", hostName)
                    .add("networkInterfaces", networkInterfaces)
                    .toString();
        }
    }
}

/*
 * Plain data holder for one watchdog reading, filled field by field by the watchdog sensor and
 * returned as its result. The @Type and @ChangeRate annotations on the fields feed the
 * ResultMetadata built from this class. Numeric fields that the sensor does not set keep their
 * zero defaults.
 */
package net.ixrelia.saymon.agent.sensor.watchdog;

import java.util.List;
import java.util.Map;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

public class AgentWatchdogSensorReading implements BaseSensorReading {

    public String runtimeName;

    public String runtimeVersion;

    // Java

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public long totalMemory;

    /**
     * The free bytes within the currently allocated totalMemory, not within the maxMemory limit.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public long freeMemory;

    /**
     * Runtime.maxMemory returns Long.MAX_VALUE when the JVM has no inherent limit.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public long maxMemory;

    /**
     * Used heap bytes from the MemoryMXBean; the next field covers non-heap areas.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public long usedHeapMemory;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public long usedNonHeapMemory;

    /**
     * Holds a percentage from 0 to 100 (the process CPU fraction times 100), not a fraction.
     */
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    public double processCpuLoad;

    // TODO: add other process metrics (system-wide)

    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public int numberOfThreads;

    // SNMP

    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    public double snmpTrapsPerSecond;

    // Core

    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public int tasksNumber;

    // Network

    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public String hostName;

    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public String ipAddress;

    /**
     * Always has exactly the keys "IPv4" and "IPv6", each listing the addresses of every interface
     * except one named "lo".
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    @Type(ResultFieldMetadata.Type.LIST)
    public Map<String, List<String>> networkInterfaces;

    /**
     * Lists every field in declaration order, which keeps log output readable.
     */
    @Override
    public String toString() {
        return "AgentWatchdogSensorReading(" +
                "runtimeName=" + runtimeName +
                ", runtimeVersion=" + runtimeVersion +
                ", totalMemory=" + totalMemory +
                ", freeMemory=" + freeMemory +
                ", maxMemory=" + maxMemory +
                ", usedHeapMemory=" + usedHeapMemory +
                ", usedNonHeapMemory=" + usedNonHeapMemory +
                ", processCpuLoad=" + processCpuLoad +
                ", numberOfThreads=" + numberOfThreads +
                ", snmpTrapsPerSecond=" + snmpTrapsPerSecond +
                ", tasksNumber=" + tasksNumber +
                ", hostName=" + hostName +
                ", ipAddress=" + ipAddress +
                ", networkInterfaces=" + networkInterfaces +
                ")";
    }
}

/*
 * Supplies the stateful network statistics sensor for the NETWORK_STAT task and describes its
 * result fields. NetworkStatSensor computes rates from counters remembered between calls, so
 * createSensor hands each calling thread the same instance every time, creating it on that
 * thread's first call. The metadata comes from the annotations on InterfaceSensorReading.
 */
package net.ixrelia.saymon.agent.sensor.network.local.stat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.AgentTaskType;

import org.springframework.stereotype.Component;

@Component
public class NetworkStatSensorFactory extends BaseSensorFactory<Void> {

    /**
     * Static, so every instance of this factory shares the per-thread sensors. Nothing removes
     * them, so each thread's sensor lives as long as the thread.
     */
    private static final ThreadLocal<NetworkStatSensor> threadLocalSensor = new ThreadLocal<NetworkStatSensor>();

    @Override
    public synchronized Sensor createSensor(Void payload) {
        // The payload is ignored. Two threads get separate sensors with separate previous
        // counters, so their rates are computed independently.
        NetworkStatSensor sensor = threadLocalSensor.get();

        if (sensor == null) {
            sensor = new NetworkStatSensor(getSigarProxy());
            threadLocalSensor.set(sensor);
        }
        return sensor;
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.NETWORK_STAT;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(InterfaceSensorReading.class));
    }


    /**
     * Filled by NetworkStatSensor. Only fields with a Type or ChangeRate annotation appear in the
     * metadata, so String fields such as name and address get no entries.
     */
    public static class InterfaceSensorReading implements BaseSensorReading {

        public String name;

        public String type;

        public String address;

        public String netmask;

        public String broadcast;

        public String hwaddr;

        /**
         * flags, metric and mtu carry change rate NEVER, while the four byte fields below carry
         * ALWAYS and type BYTE_QUANTITY.
         */
        @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
        public long flags;

        @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
        public long metric;

        @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
        public long mtu;

        public String description;

        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public Long txBytes;

        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public Long rxBytes;

        /**
         * The rate fields share the counters' BYTE_QUANTITY type even though they hold bytes per
         * second.
         */
        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public Long incomingBytesPerSecond;

        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public Long outgoingBytesPerSecond;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("name", name)
                    .add("type", type)
                    .add("address", address)
                    .add("netmask", netmask)
                    .add("broadcast", broadcast)
                    .add("hwaddr", hwaddr)
                    .add("flags", flags)
                    .add("metric", metric)
                    .add("mtu", mtu)
                    .add("description", description)
                    .add("incomingBytesPerSecond", incomingBytesPerSecond)
                    .add("outgoingBytesPerSecond", outgoingBytesPerSecond)
                    .toString();
        }
    }
}

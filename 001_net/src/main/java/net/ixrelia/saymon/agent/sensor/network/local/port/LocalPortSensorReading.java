package net.ixrelia.saymon.agent.sensor.network.local.port;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

public class LocalPortSensorReading implements BaseSensorReading {

    /**
     * True if process listens on the port
     */
    public boolean success;

    /**
     * IP and port process listens at
     */
    public String listenAddress;

    /**
     * ID of process that listens on port
     */
    @Type(ResultFieldMetadata.Type.ID)
    public Long processId;

    @Override
    public String toString() {
        return "LocalPortSensorReading{" +
                "success=" + success +
                ", listenAddress='" + listenAddress + '\'' +
                ", processId=" + processId +
                '}';
    }
}

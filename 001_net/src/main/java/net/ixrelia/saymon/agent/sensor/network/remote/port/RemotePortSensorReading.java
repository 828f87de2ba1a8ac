/*
 * Result of one port probe, filled by the TCP and UDP sensors: a success flag, the root-cause
 * error text on failure, and any response text received.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;

public class RemotePortSensorReading implements BaseSensorReading {

    public boolean success;
    public String errorMessage;
    public String responseText;

    @Override
    public String toString() {
        return "RemotePortSensorReading{" +
                "success=" + success +
                ", errorMessage='" + errorMessage + '\'' +
                ", responseText='" + responseText + '\'' +
                '}';
    }
}

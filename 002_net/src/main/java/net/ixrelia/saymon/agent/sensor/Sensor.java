/*
 * Contract for one measurement: getReadings returns the result or fails with SensorException.
 */
package net.ixrelia.saymon.agent.sensor;

public interface Sensor {

    Object getReadings() throws SensorException;

}

/*
 * Contract for a sensor: getReadings returns its readings, and result metadata is absent unless
 * overridden.
 */
package net.ixrelia.saymon.agent.sensor;

import java.util.Optional;

import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;

public interface Sensor {

    Object getReadings() throws SensorException;

    default Optional<ResultMetadata> getResultMetadata() { return Optional.empty(); }
}

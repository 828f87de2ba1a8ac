/*
 * Builds a sensor from a typed, possibly null payload, reports its task type, and is capable by
 * default.
 */
package net.ixrelia.saymon.agent.sensor;

import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;

public interface SensorFactory<T> {

    Sensor createSensor(@Nullable T payload);

    SensorTaskType getTaskType();

    default boolean isCapable() { return true; }
}

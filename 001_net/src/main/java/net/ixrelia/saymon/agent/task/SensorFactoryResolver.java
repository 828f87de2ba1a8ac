/*
 * Finds the sensor factory that serves a given task type.
 */
package net.ixrelia.saymon.agent.task;

import net.ixrelia.saymon.agent.sensor.SensorFactory;

import org.jetbrains.annotations.NotNull;

public interface SensorFactoryResolver {

    SensorFactory<?> from(@NotNull SensorTaskType taskType);
}

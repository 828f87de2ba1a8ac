/*
 * Maps a task type to the sensor factory that runs tasks of that type.
 */
package net.ixrelia.saymon.agent.task;

import net.ixrelia.saymon.agent.sensor.SensorFactory;

import org.jetbrains.annotations.NotNull;

public interface SensorFactoryResolver {

    SensorFactory<?> from(@NotNull AgentTaskType taskType);

}

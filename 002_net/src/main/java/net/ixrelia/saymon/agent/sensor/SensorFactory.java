/*
 * Contract for building a Sensor from a task payload of type T, which may be null. The setters
 * inject shared collaborators, getTaskType names the task kind served, and getResultMetadata may
 * describe the result or be absent.
 */
package net.ixrelia.saymon.agent.sensor;

import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sigar.SigarGuard;
import net.ixrelia.saymon.agent.task.AgentTaskType;

import org.hyperic.sigar.SigarProxy;
import org.jetbrains.annotations.Nullable;

public interface SensorFactory<T> {

    Sensor createSensor(@Nullable T payload);

    void setOperatingSystem(OperatingSystem operatingSystem);

    void setSigarProxy(SigarProxy sigarProxy);

    void setSigarGuard(SigarGuard sigarGuard);

    AgentTaskType getTaskType();

    Optional<ResultMetadata> getResultMetadata();

}

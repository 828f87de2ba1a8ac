/*
 * Spring component that builds a process-info sensor for process-info tasks, passing the injected
 * OS runtime and the request's query; a blank query makes sensor construction throw.
 */
package net.ixrelia.saymon.agent.sensor.process;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
public class ProcessInfoSensorFactory implements SensorFactory<ProcessInfoRequest> {

    private final OSRuntime osRuntime;

    @Override
    public Sensor createSensor(ProcessInfoRequest payload) {
        return new ProcessInfoSensor(osRuntime, payload.getProcessQuery());
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.processInfo;
    }

    /**
     * Constructor injection supplies the one OS runtime shared by every sensor this factory
     * creates.
     */
    public ProcessInfoSensorFactory(OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }

}

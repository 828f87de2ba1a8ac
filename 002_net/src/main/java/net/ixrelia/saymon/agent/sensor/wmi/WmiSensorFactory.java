/*
 * Builds sensors that read every instance of the WMI class named in the payload. Each read goes
 * first through wmi4java's VBS engine and, when that yields no rows, through its PowerShell
 * engine. The payload's namespace is applied when present. The factory is a Spring component that
 * serves WMI tasks and offers no result metadata.
 */
package net.ixrelia.saymon.agent.sensor.wmi;

import com.google.common.base.Optional;
import com.profesorfalken.wmi4java.WMI4Java;
import com.profesorfalken.wmi4java.WMIException;

import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.WmiPayload;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class WmiSensorFactory extends BaseSensorFactory<WmiPayload> {

    // Resets the java.util.logging configuration.
    static {
        // Runs once when the class loads, before any sensor exists, and affects the whole JVM's
        // java.util.logging setup, not just this class.
        LogManager.getLogManager().reset();
    }

    @Override
    public Sensor createSensor(@Nullable final WmiPayload payload) {
        assert payload != null;

        return new Sensor() {
            @Override
            public Object getReadings() throws SensorException {
                try {
                    List<Map<String, String>> result = readWbs();

                    // A list holding exactly one map with no entries counts as no data, the same
                    // as an empty list. Two empty maps, or one map with entries, keep the VBS
                    // result and skip PowerShell.
                    if (result.isEmpty() || (result.size() == 1 && result.get(0).size() == 0)) {
                        result = readPowerShell();
                    }

                    return result;
                } catch (WMIException e) {
                    // A WMIException from either engine leaves as a SensorException, so callers
                    // only handle the sensor's own checked type.
                    throw new SensorException(e);
                }
            }

            // Without a namespace in the payload, the engine's default namespace is queried.
            private List<Map<String, String>> readWbs() {
                WMI4Java wmiEngine = WMI4Java.get().VBSEngine();
                Optional<String> namespace = payload.getNamespace();
                if (namespace.isPresent()) {
                    wmiEngine = wmiEngine.namespace(namespace.get());
                }
                return wmiEngine.getWMIObjectList(payload.getClassName());
            }

            // Mirrors readWbs except for the engine, so the fallback queries the same class in the
            // same namespace.
            private List<Map<String, String>> readPowerShell() {
                WMI4Java wmiEngine = WMI4Java.get().PowerShellEngine();
                Optional<String> namespace = payload.getNamespace();
                if (namespace.isPresent()) {
                    wmiEngine = wmiEngine.namespace(namespace.get());
                }
                return wmiEngine.getWMIObjectList(payload.getClassName());
            }
        };
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.WMI;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.absent();
    }

}

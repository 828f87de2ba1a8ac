/*
 * Builds WMI sensors that run only on Windows and read either the output of a PowerShell command
 * or the instances of a WMI class. A sensor with a PowerShell command runs it through PowerShell,
 * forces JSON output and parses it. Without one, it lists the class through WMI4Java's PowerShell
 * engine and falls back to the VBS engine when that finds nothing. WMI errors are rethrown as
 * SensorException.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.wmi4java.WMI4Java;
import com.profesorfalken.wmi4java.WMIException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.LogManager;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;
import net.ixrelia.saymon.agent.util.JsonUtils;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class WMISensorFactory implements SensorFactory<WMIRequest> {

    private final OSRuntime osRuntime;

    static {
        // Runs once when the class loads and resets java.util.logging for the whole JVM, removing
        // its configured handlers.
        LogManager.getLogManager().reset();
    }

    @Override
    public boolean isCapable() {
        return osRuntime.operatingSystem().isWindows();
    }

    @Override
    public Sensor createSensor(@Nullable WMIRequest payload) {
        // On other systems, createSensor throws instead of handing out a sensor that cannot read.
        if (!isCapable()) {
            throw new SensorException("WMI sensor is not capable on current OS");
        }
        assert payload != null;
        return new WmiSensor(payload);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.wmi;
    }

    public WMISensorFactory(OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }

    private record WmiSensor(WMIRequest payload) implements Sensor {
        @Override
        public Object getReadings() throws SensorException {
            try {
                if (payload.getPowerShellCommand().isPresent()) {
                    String psCommand = payload.getPowerShellCommand().get().trim();
                    // The output is piped into ConvertTo-Json unless the command already ends with
                    // it, so Get-Service becomes Get-Service | ConvertTo-Json. This lets the
                    // result be parsed as JSON into generic objects.
                    if (!psCommand.endsWith("ConvertTo-Json")) {
                        psCommand = psCommand.concat(" | ConvertTo-Json");
                    }
                    String rawResult = executePowerShellCommand(psCommand);
                    return JsonUtils.from(rawResult, Object.class);
                }

                List<Map<String, String>> result;
                result = readUsingPowerShell();
                // An empty list, or one holding a single empty map, counts as no data and triggers
                // the VBS engine with the same class and namespace.
                if (result.isEmpty() || (result.size() == 1 && result.get(0).isEmpty())) {
                    result = readUsingVBS();
                }
                return result;
            } catch (WMIException e) {
                throw new SensorException(e);
            }
        }

        private List<Map<String, String>> readUsingVBS() {
            WMI4Java wmiEngine = WMI4Java.get().VBSEngine();
            Optional<String> namespace = payload.getNamespace();
            if (namespace.isPresent()) {
                wmiEngine = wmiEngine.namespace(namespace.get());
            }
            return wmiEngine.getWMIObjectList(payload.getClassName());
        }

        private List<Map<String, String>> readUsingPowerShell() {
            WMI4Java wmiEngine = WMI4Java.get().PowerShellEngine();
            Optional<String> namespace = payload.getNamespace();
            if (namespace.isPresent()) {
                wmiEngine = wmiEngine.namespace(namespace.get());
            }
            return wmiEngine.getWMIObjectList(payload.getClassName());
        }

        private String executePowerShellCommand(String psCommand) {
            return PowerShell.executeSingleCommand(psCommand).getCommandOutput();
        }
    }
}

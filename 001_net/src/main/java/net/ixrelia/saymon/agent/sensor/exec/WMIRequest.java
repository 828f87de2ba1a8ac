package net.ixrelia.saymon.agent.sensor.exec;

import java.util.Objects;
import java.util.Optional;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * WMI query: either a raw PowerShell command (sent as powerShellCommand or as script), or a WMI
 * class, optionally in a namespace. Blank values count as absent.
 */
public class WMIRequest implements SensorRequest {

    private final String powerShellCommand;

    private final String namespace;

    private final String className;

    public WMIRequest(SensorDto.WMIRequest dto) {
        // A non-blank powerShellCommand wins over script; if both are blank the command is null
        // and reads as absent.
        this.powerShellCommand = StringUtils.firstNonBlank(dto.powerShellCommand(), dto.script());
        // A blank namespace becomes null, so "" and a missing namespace give an empty Optional and
        // compare equal.
        this.namespace = StringUtils.defaultIfBlank(dto.namespace(), null);
        // Unlike namespace, the class name is kept exactly as sent, blank included.
        this.className = dto.className();
    }

    public Optional<String> getPowerShellCommand() {
        return Optional.ofNullable(powerShellCommand);
    }

    public Optional<String> getNamespace() {
        return Optional.ofNullable(namespace);
    }

    public String getClassName() {
        return className;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WMIRequest that = (WMIRequest) o;
        // Only normalized values are compared, so a command sent as script equals the same command
        // sent as powerShellCommand.
        return Objects.equals(powerShellCommand, that.powerShellCommand) && Objects.equals(namespace, that.namespace)
                && Objects.equals(className, that.className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(powerShellCommand, namespace, className);
    }

    @Override
    public String toString() {
        return "WMIRequest{" +
                "powerShellCommand='" + powerShellCommand + '\'' +
                ", namespace='" + namespace + '\'' +
                ", className='" + className + '\'' +
                '}';
    }
}

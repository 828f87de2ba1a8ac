/*
 * Builds an exec task payload from a generic payload DTO by reading an executable name, a timeout
 * in seconds and an argument list, substituting defaults when the timeout or the arguments are
 * absent. Getters expose the timeout as a TimePeriod and the arguments as a read-only view, and
 * equals, hashCode and toString all use the same three fields.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.lang.TimePeriod;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

/**
 * Data that defines what to execute and with which timeout.
 */
public class ExecPayload implements TaskPayload {
    /**
     * Executable filename is quite naturally a required field.
     */
    @NotNull
    @NotBlank
    private final String executableName;

    /**
     * Timeout interval for executing command.
     */
    @Positive
    private final long timeout;

    /**
     * Command line arguments (non-env).
     */
    @NotNull
    private final List<String> arguments;

    public ExecPayload(AgentTaskPayloadDto dto) {
        // A missing field leaves this null, and the constructor does not reject it; the
        // annotations only take effect if validation is run.
        executableName = dto.getStringField("executableName").orNull();
        Optional<Long> timeoutOpt = dto.getLongField("timeout");
        if (timeoutOpt.isPresent()) {
            timeout = timeoutOpt.get();
        } else {
            // The default is converted to seconds so that the stored value always has the unit
            // that getTimeout assumes.
            timeout = Constants.Sensor.CLI_DEFAULT_WATCHDOG_TIMEOUT.toSeconds();
        }
        // A missing argument field becomes an empty list rather than null.
        arguments = dto.getStringListField("executableArguments").or(Collections.<String>emptyList());
    }

    public String getExecutableName() {
        return executableName;
    }

    public TimePeriod getTimeout() {
        return TimePeriod.of(timeout, TimeUnit.SECONDS);
    }

    public List<String> getArguments() {
        // Callers cannot modify the view, but it still reflects any changes to the underlying
        // list.
        return Collections.unmodifiableList(arguments);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExecPayload that = (ExecPayload) o;

        if (timeout != that.timeout) return false;
        if (!arguments.equals(that.arguments)) return false;
        // Two null names count as equal.
        if (executableName != null ? !executableName.equals(that.executableName) : that.executableName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = executableName != null ? executableName.hashCode() : 0;
        // Folds the 64-bit timeout into an int by XORing its high and low halves, so a timeout of
        // 30 contributes 30.
        result = 31 * result + (int) (timeout ^ (timeout >>> 32));
        result = 31 * result + arguments.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("executableName", executableName)
                .add("timeout", timeout)
                .add("arguments", arguments)
                .toString();
    }
}

/*
 * Turns a ping request into a sensor whose readings come from an operating-system ping command.
 * The factory keeps the OS runtime passed to its constructor. On each reading it asks that runtime
 * for the current system's ping command, runs it with the request's timeout and returns the parsed
 * result. Any command failure becomes a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.util.Optional;

import net.ixrelia.saymon.agent.os.CommandExecutionException;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PingSensorFactory implements SensorFactory<PingRequest> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final OSRuntime osRuntime;

    @Override
    public Sensor createSensor(PingRequest payload) {
        return new Sensor() {
            @Override
            public Optional<ResultMetadata> getResultMetadata() {
                // Describes the readings by the PingCommandResult class, which is the type
                // getReadings returns on success.
                return Optional.of(ResultMetadata.fromClass(PingCommandResult.class));
            }

            @Override
            public Object getReadings() throws SensorException {
                try {
                    // The command is built on every reading, so each call runs a fresh ping for
                    // the same payload.
                    final Command<PingCommandResult> pingCommand = osRuntime.operatingSystem().pingCommand(payload);
                    final var result = pingCommand.execute(payload.getTimeout(), logger, null);
                    logger.debug("Ping command result: {}", result);
                    // A result can come back without an exception and still count as a failure.
                    // Either a reported error text or a non-zero exit code ends the reading with a
                    // SensorException instead of returning the result.
                    if (result.getError() != null) {
                        throw new SensorException(new CommandExecutionException("Ping error: " + result.getError()));
                    }
                    if (result.getExitCode() != 0) {
                        throw new SensorException(new CommandExecutionException("Ping exited with error", result.getExitCode()));
                    }
                    return result;
                } catch (CommandExecutionException e) {
                    throw new SensorException(e);
                }
            }
        };
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.ping;
    }

    public PingSensorFactory(OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }
}

/*
 * Builds ping sensors for PING tasks: each sensor asks the operating system abstraction for a ping
 * command matching the payload, runs it with the payload's timeout, and returns the command result
 * itself as the reading. A reported error string or a nonzero exit code becomes a SensorException.
 * The result metadata is derived from PingCommandResult, so it describes the same object that
 * getReadings returns.
 */
package net.ixrelia.saymon.agent.sensor.cli.ping;

import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.os.CommandExecutionException;
import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.PingPayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PingSensorFactory extends BaseSensorFactory<PingPayload> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Sensor createSensor(final PingPayload payload) {
        // The anonymous sensor holds on to the payload, so each getReadings call builds and runs a
        // fresh command.
        return new Sensor() {

            @Override
            public BaseSensorReading getReadings() throws SensorException {
                try {
                    final Command<PingCommandResult> pingCommand = getOperatingSystem().pingCommand(payload);
                    final PingCommandResult result = pingCommand.execute(payload.getTimeout(), logger);
                    logger.debug("Ping command result: {}", result);

                    // The error check comes first, so a result with both an error and a nonzero
                    // exit code reports the error text. Both cases throw SensorException directly
                    // and so pass by the catch below.
                    if (result.getError() != null) {
                        throw new SensorException(new CommandExecutionException("Ping error: " + result.getError()));
                    } else if (result.getExitCode() != 0) {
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
    public AgentTaskType getTaskType() {
        return AgentTaskType.PING;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(PingCommandResult.class));
    }
}

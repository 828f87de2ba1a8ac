package net.ixrelia.saymon.agent.sensor.cli.exec;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.os.CommandExecutionException;
import net.ixrelia.saymon.agent.os.command.BaseCommand;
import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.ExecPayload;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExecSensorFactory extends BaseSensorFactory<ExecPayload> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Sensor createSensor(final ExecPayload payload) {
        return new Sensor() {
            @Override
            public BaseSensorReading getReadings() throws SensorException {
                final Command<BaseSensorReading> command = new BaseCommand<BaseSensorReading>(getOperatingSystem().getConsoleCharset().orNull()) {
                    @Override
                    protected CommandLine createCommandLine() {
                        CommandLine line = new CommandLine(payload.getExecutableName());
                        for (String arg : payload.getArguments()) {
                            line.addArgument(arg, false);
                        }
                        return line;
                    }

                    @Override
                    protected BaseSensorReading parse(int exitCode, String stdout, String stderr) {
                        ExecSensorReading reading = new ExecSensorReading();
                        reading.exitCode = exitCode;
                        reading.stdout = stdout;
                        reading.stderr = stderr;
                        return reading;
                    }
                };
                try {
                    return command.execute(payload.getTimeout(), logger);
                } catch (CommandExecutionException ex) {
                    throw new SensorException(ex);
                }
            }
        };
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.EXEC;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(ExecSensorReading.class));
    }

    private static class ExecSensorReading implements BaseSensorReading {

        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public int exitCode;
        public String stdout;
        public String stderr;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("exitCode", exitCode)
                    .add("stdout", StringUtils.abbreviate(stdout, 300))
                    .add("stderr", StringUtils.abbreviate(stderr, 300))
                    .toString();
        }
    }
}

package net.ixrelia.saymon.agent.sensor.exec;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;

import org.apache.commons.lang3.StringUtils;

/**
 * Outcome of a command run locally, over SSH or over WinRM.
 */
public record ExecSensorReading(
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        int exitCode,
        String stdout,
        String stderr) implements BaseSensorReading {

    /**
     * Output is cut to 300 characters so that a reading in a log line stays short.
     */
    @Override
    public String toString() {
        // abbreviate keeps each stream to at most 300 characters, counting the trailing "...", and
        // a null stream is printed as null.
        return "ExecSensorReading{" +
                "exitCode=" + exitCode +
                ", stdout='" + StringUtils.abbreviate(stdout, 300) + '\'' +
                ", stderr='" + StringUtils.abbreviate(stderr, 300) + '\'' +
                '}';
    }
}

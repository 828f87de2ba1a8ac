package net.ixrelia.saymon.agent.sensor.config;

import java.util.Objects;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

/**
 * Request to read a configuration file (or directory) at path.
 */
public class ConfigurationRequest implements SensorRequest {

    /**
     * Validation rejects a null or blank path; the constructor itself copies whatever the DTO
     * holds.
     */
    @NotNull
    @NotBlank
    private final String path;

    public ConfigurationRequest(SensorDto.ConfigurationRequest dto) {
        this.path = dto.path();
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes must match exactly, so an instance of a subclass never equals this request.
        if (o == null || getClass() != o.getClass()) return false;
        ConfigurationRequest that = (ConfigurationRequest) o;
        return Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return "ConfigurationRequest{" +
                "path='" + path + '\'' +
                '}';
    }
}

/*
 * Immutable request naming which processes to report, taken from the DTO's query string. Equality
 * and hashing depend only on that string, and the annotations declare it non-null and non-blank.
 */
package net.ixrelia.saymon.agent.sensor.process;

import java.util.Objects;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

public class ProcessInfoRequest implements SensorRequest {

    @NotNull
    @NotBlank
    private final String processQuery;

    public ProcessInfoRequest(SensorDto.ProcessInfoRequest dto) {
        this.processQuery = dto.processQuery();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProcessInfoRequest that = (ProcessInfoRequest) o;
        // Null-safe comparison, so two requests with null queries are equal.
        if (!Objects.equals(processQuery, that.processQuery)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null query hashes to 0, consistent with equals.
        return processQuery != null ? processQuery.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ProcessInfoRequest{" +
                "processQuery='" + processQuery + '\'' +
                '}';
    }

    public String getProcessQuery() {
        return processQuery;
    }

}

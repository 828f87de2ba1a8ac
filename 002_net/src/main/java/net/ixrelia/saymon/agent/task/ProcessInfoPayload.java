/*
 * Holds the single process query for a process-info task, read from the payload DTO. A missing
 * query stays null and fails the @NotNull and @NotBlank checks in validate.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

public class ProcessInfoPayload implements TaskPayload {

    @NotNull
    @NotBlank
    private final String processQuery;

    /**
     * Reads processQuery only; other DTO fields are ignored.
     */
    public ProcessInfoPayload(AgentTaskPayloadDto dto) {
        this.processQuery = dto.getStringField("processQuery").orNull();
    }

    public String getProcessQuery() {
        return processQuery;
    }

    /**
     * Equal when both queries are equal or both null, which lets tasks with the same query compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ProcessInfoPayload that = (ProcessInfoPayload) o;

        if (processQuery != null ? !processQuery.equals(that.processQuery) : that.processQuery != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return processQuery != null ? processQuery.hashCode() : 0;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("processQuery", processQuery)
                .toString();
    }
}

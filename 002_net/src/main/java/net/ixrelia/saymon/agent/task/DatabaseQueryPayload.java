/*
 * Holds the server URL and query for a database query task, read from the payload DTO and checked
 * later by AgentTask.validate.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

public class DatabaseQueryPayload implements TaskPayload {

    @NotNull
    @NotBlank
    private final String databaseServerUrl;

    @NotNull
    @NotBlank
    private final String databaseQuery;

    public DatabaseQueryPayload(AgentTaskPayloadDto payloadDto) {
        this.databaseServerUrl = payloadDto.getStringField("databaseServerUrl").orNull();
        this.databaseQuery = payloadDto.getStringField("databaseQuery").orNull();
    }

    public String getDatabaseServerUrl() {
        return databaseServerUrl;
    }

    public String getDatabaseQuery() {
        return databaseQuery;
    }

    /**
     * Field-by-field comparison with null matching null, so two payloads parsed from the same
     * settings make their tasks equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DatabaseQueryPayload that = (DatabaseQueryPayload) o;

        if (databaseQuery != null ? !databaseQuery.equals(that.databaseQuery) : that.databaseQuery != null) {
            return false;
        }
        if (databaseServerUrl != null ? !databaseServerUrl.equals(that.databaseServerUrl) : that.databaseServerUrl != null) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same two fields as equals, keeping hash and equality consistent.
     */
    @Override
    public int hashCode() {
        int result = databaseServerUrl != null ? databaseServerUrl.hashCode() : 0;
        result = 31 * result + (databaseQuery != null ? databaseQuery.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("databaseServerUrl", databaseServerUrl)
                .add("databaseQuery", databaseQuery)
                .toString();
    }

}

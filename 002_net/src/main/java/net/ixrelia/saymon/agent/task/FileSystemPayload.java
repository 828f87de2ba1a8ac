/*
 * Holds one flag, fullList, for disk tasks, read from the payload DTO.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;

public class FileSystemPayload implements TaskPayload {

    private final boolean fullList;

    /**
     * Only code in this package can construct it, as AgentTaskType.HDD does; a missing flag
     * defaults to false.
     */
    FileSystemPayload(AgentTaskPayloadDto payloadDto) {
        this.fullList = payloadDto.getBooleanField("fullList").or(false);
    }

    public boolean isFullList() {
        return fullList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FileSystemPayload that = (FileSystemPayload) o;

        if (fullList != that.fullList) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // True hashes to 1 and false to 0, so instances with the same flag hash alike, matching
        // equals.
        return fullList ? 1 : 0;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("fullList", fullList)
                .toString();
    }
}

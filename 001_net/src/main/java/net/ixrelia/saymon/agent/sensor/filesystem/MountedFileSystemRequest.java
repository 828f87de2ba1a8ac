/*
 * Carries the single flag of a mounted-file-system request, copied from its DTO, with equality,
 * hash and string form all based on that flag.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;

public class MountedFileSystemRequest implements SensorRequest {
    
    /**
     * When true, the sensor asks OSHI for every file store rather than only local ones.
     */
    private final boolean fullList; 

    public MountedFileSystemRequest(SensorDto.MountedFileSystemRequest payloadDto) {
        this.fullList = payloadDto.fullList();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MountedFileSystemRequest that = (MountedFileSystemRequest) o;
        if (this.fullList != that.fullList) return false;
        return true;        
    }

    @Override
    public int hashCode() {
        // Returns 1 for true and 0 for false, which stays consistent with equals comparing only
        // this flag.
        return (fullList ? 1 : 0);
    }

    public boolean isFullList() {
        return fullList;
    }

    @Override
    public String toString() {
        return "MountedFileSystemRequest(fullList=" + isFullList() + ")";
    }    
}

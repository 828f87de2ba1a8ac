/*
 * Builds the immutable parameters for a file-system tree sensor from its DTO and fills in defaults
 * along the way. A UNC location is rewritten as an smb URL, authentication is wrapped, and the
 * start path falls back to "/" for a remote location or to the user's home directory for a local
 * one. The file charset falls back to the platform default, and the walk depth falls back to 1.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.nio.charset.Charset;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorRequest;

@Getter
@ToString
@EqualsAndHashCode
public class FileSystemTreeRequest implements SensorRequest {
    private final String fileSystemPath;
    @ToString.Exclude
    private final Authentication auth;
    private final String path;
    private final String pathMask;
    private final String lineMask;
    private final int lineMaskLimit;
    private final Charset fileCharset;
    private final int walkDepth;
    private final int verbosityLevel;
    private final boolean fullList;

    /**
     * Read once when the class loads; it is the start path only when the DTO gives neither a path
     * nor a location.
     */
    static final String homeDirectory = System.getProperty("user.home");


    public FileSystemTreeRequest(SensorDto.FileSystemTreeRequest dto) {
        String url = dto.url();
        if (url != null && url.startsWith("\\")) {
            url = convertUncToSambaUrl(url);
        }
        this.fileSystemPath = url;

        // With no auth in the DTO, the empty Authentication is used, so the sensor never sees a
        // null auth.
        this.auth = Optional.ofNullable(dto.auth())
                .map(auth -> {
                    String identity = dto.authIdentity();
                    String secret = dto.authSecret();
                    return new Authentication(auth, identity, secret, null);
                })
                .orElse(Authentication.empty());

        if (dto.path() != null) {
            this.path = dto.path();
        } else if (this.fileSystemPath != null) {
            this.path = "/";
        } else {
            this.path = homeDirectory;
        }
        this.pathMask = dto.pathMask();
        this.lineMask = dto.lineMask();
        this.lineMaskLimit = dto.lineMaskLimit();
        this.fileCharset = Optional.ofNullable(dto.fileEncoding())
                .map(Charset::forName)
                .orElse(Charset.defaultCharset());
        // A missing depth becomes 1; the sensor adds one more when it calls the walker, and reads
        // -1 as unlimited.
        this.walkDepth = Optional.ofNullable(dto.walkDepth()).orElse(1);
        this.verbosityLevel = dto.verbose();
        this.fullList = dto.fullList();
    }

    private static String convertUncToSambaUrl(String uncPath) {
        uncPath = uncPath.replaceFirst("^\\\\\\\\", "");
        final String[] parts = uncPath.split("\\\\", 2);
        final String server = parts[0];
        final String path = parts.length > 1 ? parts[1] : "";
        return "smb://" + server + "/" + path.replace("\\", "/");
    }
}

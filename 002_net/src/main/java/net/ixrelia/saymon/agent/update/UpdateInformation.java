/*
 * Holds a validated description of an available agent update: where to download it, which version
 * it is and its expected MD5 hex digest.
 */
package net.ixrelia.saymon.agent.update;

import com.google.common.base.MoreObjects;

import java.net.URL;

import net.ixrelia.saymon.agent.dto.UpdateInformationDto;

import org.apache.commons.lang3.Validate;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class UpdateInformation {

    private final URL downloadUrl;

    private final ArtifactVersion version;

    private final String md5Hash;

    /**
     * Stores the values as given without checks; valueOf is the path that validates them.
     */
    public UpdateInformation(URL downloadUrl, ArtifactVersion version, String md5Hash) {
        this.downloadUrl = downloadUrl;
        this.version = version;
        this.md5Hash = md5Hash;
    }

    /**
     * Requires a non-null dto, download URL, version and MD5, with version and MD5 also non-blank;
     * Validate throws NullPointerException for nulls and IllegalArgumentException for blanks, and
     * both are rethrown as one IllegalArgumentException naming the dto, so a version of "  " and a
     * null dto (reported as "null is not valid") fail the same way.
     */
    public static UpdateInformation valueOf(UpdateInformationDto dto) {
        try {
            Validate.notNull(dto);
            URL url = Validate.notNull(dto.getDownloadUrl());
            ArtifactVersion version = new DefaultArtifactVersion(Validate.notBlank(Validate.notNull(dto.getVersion())));
            String md5 = Validate.notBlank(Validate.notNull(dto.getMd5()));
            return new UpdateInformation(url, version, md5);
        } catch (NullPointerException ex) {
            throw new IllegalArgumentException(dto + " is not valid", ex);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(dto + " is not valid", ex);
        }
    }

    public URL getDownloadUrl() {
        return downloadUrl;
    }

    public ArtifactVersion getVersion() {
        return version;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("downloadUrl", downloadUrl)
                .add("version", version)
                .add("md5Hash", md5Hash)
                .toString();
    }
}

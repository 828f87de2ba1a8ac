/*
 * Holds an update notice read by Jackson from the JSON fields downloadUrl, version and md5, and
 * converts the raw strings into a comparable version and a hash code on each call.
 */
package net.ixrelia.saymon.agent.backend.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.HashCode;

import java.net.URL;
import java.util.Locale;

import org.apache.maven.artifact.versioning.ComparableVersion;

public record ApplicationUpdateNotification(
        @JsonProperty("downloadUrl") URL _downloadUrl,
        @JsonProperty("version") String _version,
        @JsonProperty("md5") String _md5) {

    public URL downloadUrl() {
        return _downloadUrl;
    }

    public ComparableVersion version() {
        return new ComparableVersion(_version);
    }

    public HashCode md5() {
        // Lower-casing first lets upper-case hex input parse, since Guava's HashCode.fromString
        // accepts only lower-case hex digits.
        return HashCode.fromString(_md5.toLowerCase(Locale.ROOT));
    }

}

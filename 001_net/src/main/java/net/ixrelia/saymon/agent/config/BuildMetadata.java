/*
 * Holds the build information parsed from a string map, checked and converted once in the
 * constructor. All five keys are required. The version is parsed so it can be ordered, the commit
 * is cut to its first 8 characters, and the build time is parsed as an Instant. Problems raise
 * IllegalStateException.
 */
package net.ixrelia.saymon.agent.config;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Objects;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class BuildMetadata {

    /**
     * Key names expected in the build metadata map, shared within the package.
     */
    static final String versionProperty = "version";
    static final String commitProperty = "commit";
    static final String builtProperty = "built";
    static final String tagProperty = "tag";
    static final String branchProperty = "branch";

    /**
     * ComparableVersion orders version strings by their numeric parts, so "1.10" sorts after
     * "1.9", unlike plain string comparison.
     */
    private final ComparableVersion version;
    private final String commit;
    private final String tag;
    private final String branch;
    private final Instant built;

    public BuildMetadata(Map<String, String> properties) {
        Objects.requireNonNull(properties, "properties could not be null");
        String versionPropertyValue = requiredProperty(properties, versionProperty);
        this.version = new ComparableVersion(versionPropertyValue);
        // shorten the commit hash to 8 characters.
        this.commit = requiredProperty(properties, commitProperty).substring(0, 8);
        this.tag = requiredProperty(properties, tagProperty);
        this.branch = requiredProperty(properties, branchProperty);
        String builtPropertyValue = requiredProperty(properties, builtProperty);
        try {
            // Instant.parse expects ISO-8601 text such as "2020-01-01T00:00:00Z"; a malformed
            // value throws DateTimeParseException, which is wrapped below.
            this.built = Instant.parse(builtPropertyValue);
        } catch (DateTimeParseException ex) {
            throw new IllegalStateException(String.format("Illegal value for application build metadata built property: %s (should be ISO-8601 instant).",
                    builtPropertyValue),
                    ex);
        }
    }

    /**
     * Only an absent key fails. An empty value is returned as-is.
     */
    private static String requiredProperty(Map<String, String> properties, String propertyName) {
        String propertyValue = properties.get(propertyName);
        if (propertyValue == null) {
            throw new IllegalStateException(String.format("Application build metadata is missing required %s property.",
                    propertyName));
        }
        return propertyValue;
    }

    @Override
    public String toString() {
        // Built from the accessors, so the commit shows in its shortened 8-character form.
        return "BuildMetadata(" +
                "version=" + version() +
                ", commit=" + commit() +
                ", tag=" + tag() +
                ", branch=" + branch() +
                ", built=" + built() +
                ")";
    }

    public ComparableVersion version() {
        return version;
    }

    public String commit() {
        return commit;
    }

    public String tag() {
        return tag;
    }

    public String branch() {
        return branch;
    }

    public Instant built() {
        return built;
    }
}

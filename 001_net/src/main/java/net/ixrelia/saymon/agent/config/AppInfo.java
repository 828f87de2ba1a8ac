/*
 * Reads the classpath resource /build.properties into BuildMetadata. It returns null when the
 * resource is missing and throws AgentConfigurationException when reading it fails.
 */
package net.ixrelia.saymon.agent.config;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public final class AppInfo {

    private final static String buildMetadataPropertiesPath = "/build.properties";

    private AppInfo() {
    }

    @Nullable
    public static BuildMetadata lookupBuildMetadata() {
        BuildMetadata build;
        // The leading slash makes the path absolute from the classpath root instead of relative to
        // this class's package.
        try (InputStream buildMetadataInputStream =  AppInfo.class.getResourceAsStream(buildMetadataPropertiesPath)) {
            if (buildMetadataInputStream != null) {
                Properties buildMetadataProperties = new Properties();
                buildMetadataProperties.load(buildMetadataInputStream);
                // Properties holds Object keys and values, so both are turned into strings for
                // BuildMetadata.
                Map<String, String> buildMetadata = buildMetadataProperties
                        .entrySet()
                        .stream()
                        .collect(Collectors.toMap(
                                entry -> entry.getKey().toString(),
                                entry -> entry.getValue().toString()));
                // Missing keys or a bad built value throw IllegalStateException from the
                // constructor; that exception is not caught here.
                build = new BuildMetadata(buildMetadata);
            } else {
                build = null;
            }
        } catch (IOException ex) {
            throw new AgentConfigurationException("Failed to load application build metadata.", ex);
        }
        return build;
    }
}

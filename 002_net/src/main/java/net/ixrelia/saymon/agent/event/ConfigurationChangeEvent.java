/*
 * Holds a configuration map as given. getOption returns an absent Guava Optional both when a name
 * is missing and when it maps to null.
 */
package net.ixrelia.saymon.agent.event;

import com.google.common.base.Optional;

import java.util.Map;

public class ConfigurationChangeEvent {
    private final Map<String, String> configuration;

    public ConfigurationChangeEvent(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    public Optional<String> getOption(String name) {
        return Optional.fromNullable(configuration.get(name));
    }
}

package net.ixrelia.saymon.agent.syslog;

import java.util.Map;
import java.util.Optional;

public class SyslogServerProperties {

    private static final String prefix = "agent.syslog.server.";

    /**
     * Empty when the key is missing or mapped to null.
     */
    private static Optional<String> opt(Map<String, String> source, String name) {
        return Optional.ofNullable(source.get(prefix + name));
    }

    private final boolean enabled;
    private final int port;
    private final String protocol;
    private final String address;
    private final String sinkTopic;

    public SyslogServerProperties(Map<String, String> source) {
        // parseBoolean yields false for any text other than "true" in any case, so a mistyped
        // value leaves the server disabled.
        this.enabled = opt(source, "enabled").map(Boolean::parseBoolean).orElse(false);
        // A non-numeric port makes the constructor throw NumberFormatException.
        this.port = opt(source, "port").map(Integer::parseInt).orElse(514);
        this.protocol = opt(source, "protocol").map(String::toUpperCase).orElse("UDP");
        this.address = opt(source, "address").orElse("0.0.0.0");
        this.sinkTopic = opt(source, "sink-topic").orElse("AGENT_SYSLOG");
    }

    public boolean enabled() {
        return enabled;
    }

    public int port() {
        return port;
    }

    public String protocol() {
        return protocol;
    }

    public String address() {
        return address;
    }

    public String sinkTopic() {
        return sinkTopic;
    }
}

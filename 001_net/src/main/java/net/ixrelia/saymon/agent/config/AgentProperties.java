/*
 * Turns the flat key-value agent configuration into typed settings, all derived once in the
 * constructor and then only read through accessors. Two shared parsers turn raw strings into
 * optional booleans and integers. Settings whose keys start with "kafka." become the Kafka client
 * map, and missing security and broker entries are filled from the shorter server.* keys. A bad
 * integer or a missing broker address throws AgentConfigurationException, so a bad file stops
 * construction instead of leaving a half-built object.
 */
package net.ixrelia.saymon.agent.config;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.ixrelia.saymon.agent.syslog.SyslogServerProperties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.jetbrains.annotations.Nullable;

public class AgentProperties {

    /**
     * The raw map exactly as passed in. source() returns it unchanged, so it still holds keys that
     * were also parsed into typed fields.
     */
    private final Map<String, String> source;

    private final static String kafkaHostProperty = "server.host";
    private final static String kafkaPortProperty = "server.port";
    private final static int defaultKafkaPort = 9092;
    private final static String kafkaPropertyPrefix = "kafka.";

    private final static String agentIdProperty = "agent.id";
    private final static String networkDiscoveryProperty = "agent.discoveryEnabled";
    private final static boolean defaultNetworkDiscovery = false;
    private final static String scriptingProperty = "agent.scriptsEnabled";
    private final static boolean defaultScripting = true;
    private final static String inMemoryBufferCapacityProperty = "metrics.buffer.in-memory.capacity";
    private final static String kafkaSecureConnectionProperty = "server.secure";
    private final static boolean defaultKafkaSecureConnection = false;

    @Nullable
    private final BuildMetadata build;
    @Nullable
    private final String agentId;

    private final SnmpProperties snmp;
    private final SyslogServerProperties syslog;

    /**
     * Client settings with the "kafka." prefix removed. The map is read-only, so callers that need
     * extra settings must copy it first.
     */
    private final Map<String, Object> kafka;

    @Nullable
    private final Path pidFile;
    @Nullable
    private final Path applicationUpdateUnpackDirectory;

    /**
     * Empty when the capacity key is absent. In AgentSpringConfiguration, a present value both
     * switches to the buffered publisher and changes the Kafka retry settings.
     */
    private final Optional<Integer> inMemoryMetricsBufferCapacity;

    private final boolean networkDiscovery;

    private final boolean scripting;

    private final Topics topics;

    public AgentProperties(Map<String, String> source,
                           @Nullable BuildMetadata build,
                           @Nullable Path pidFile,
                           @Nullable Path applicationUpdateUnpackDirectory) {
        // Checked first because every later step reads from source.
        Objects.requireNonNull(source, "configuration could not be null");
        this.source = source;
        this.build = build;
        this.pidFile = pidFile;
        this.applicationUpdateUnpackDirectory = applicationUpdateUnpackDirectory;
        // integerProperty throws when the value is not a number, so a bad capacity fails the whole
        // constructor before the remaining fields are set.
        this.inMemoryMetricsBufferCapacity = integerProperty(source, inMemoryBufferCapacityProperty);
        this.networkDiscovery = booleanProperty(source, networkDiscoveryProperty).orElse(defaultNetworkDiscovery);
        this.scripting = booleanProperty(source, scriptingProperty).orElse(defaultScripting);
        this.agentId = source.get(agentIdProperty);
        // Throws when neither kafka.bootstrap.servers nor server.host is given.
        this.kafka = kafkaProperties(source);
        this.snmp = new SnmpProperties(source);
        this.syslog = new SyslogServerProperties(source);
        this.topics = createTopics(source);
    }

    /**
     * Keeps the full keys, so the "agent.topics." prefix is not stripped. The prefix match is
     * case-sensitive, unlike the Kafka prefix match below.
     */
    private static Topics createTopics(Map<String, String> source) {
        return new Topics(source.entrySet().stream().filter(e -> e.getKey().startsWith("agent.topics.")).collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue
        )));
    }

    public Optional<BuildMetadata> build() {
        return Optional.ofNullable(build);
    }

    public Optional<String> agentId() {
        return Optional.ofNullable(agentId);
    }

    public Map<String, Object> kafka() {
        return kafka;
    }

    /**
     * The prefix match ignores case, and the first six characters are then cut off, so
     * "kafka.acks=all" and "KAFKA.acks=all" both become "acks" -> "all". If two keys differ only
     * in the case of the prefix, Collectors.toMap throws IllegalStateException for the duplicate
     * key.
     */
    private static Map<String, Object> kafkaProperties(Map<String, String> agentConfiguration) {
        Map<String, Object> kafkaSettings = agentConfiguration.entrySet()
                .stream()
                .filter(entry -> entry.getKey().toLowerCase(Locale.ROOT)
                                .startsWith(kafkaPropertyPrefix.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toMap(entry -> entry.getKey().substring(kafkaPropertyPrefix.length()), Map.Entry::getValue));
        // An explicit kafka.security.protocol takes priority. Otherwise server.secure=true gives
        // "SSL", and an absent or any other value gives "PLAINTEXT".
        if (!kafkaSettings.containsKey(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG)) {
            boolean kafkaSecureConnection = booleanProperty(agentConfiguration, kafkaSecureConnectionProperty)
                    .orElse(defaultKafkaSecureConnection);
            kafkaSettings.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, kafkaSecureConnection ? "SSL" : "PLAINTEXT");
        }
        // Built only when kafka.bootstrap.servers is absent. For example, server.host=broker1 with
        // no server.port gives "broker1:9092".
        if (!kafkaSettings.containsKey(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG)) {
            String kafkaHost = agentConfiguration.get(kafkaHostProperty);
            if (kafkaHost == null) {
                throw new AgentConfigurationException(String.format("Neither %s nor %s are configured.",
                        kafkaPropertyPrefix + ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
                        kafkaHostProperty));
            }
            int kafkaPort = integerProperty(agentConfiguration, kafkaPortProperty).orElse(defaultKafkaPort);
            kafkaSettings.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, String.format("%s:%d", kafkaHost, kafkaPort));
        }
        // Wrapped as read-only after the two defaults are added, because those puts must happen on
        // the mutable collected map first.
        return Collections.unmodifiableMap(kafkaSettings);
    }

    public SnmpProperties snmp() {
        return snmp;
    }

    public Optional<Path> pidFile() {
        return Optional.ofNullable(pidFile);
    }

    public Optional<Path> applicationUpdateUnpackDirectory() {
        return Optional.ofNullable(applicationUpdateUnpackDirectory);
    }

    public boolean networkDiscovery() {
        return networkDiscovery;
    }

    public boolean scripting() {
        return scripting;
    }

    public Optional<Integer> inMemoryMetricsBufferCapacity() {
        return inMemoryMetricsBufferCapacity;
    }

    /**
     * Leaves out kafka, syslog, topics and source, so the startup log line does not show the
     * client settings or the raw file contents.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "build=" + build +
                ", agentId='" + agentId + '\'' +
                ", snmp=" + snmp +
                ", pidFile=" + pidFile +
                ", applicationUpdateUnpackDirectory=" + applicationUpdateUnpackDirectory +
                ", inMemoryMetricsBufferCapacity=" + inMemoryMetricsBufferCapacity +
                ", networkDiscovery=" + networkDiscovery +
                ", scripting=" + scripting +
                '}';
    }

    /**
     * An absent key gives empty. A present value is true only for "true" in any letter case; any
     * other text, such as "yes" or "1", gives false and never throws.
     */
    private static Optional<Boolean> booleanProperty(Map<String, String> agentConfiguration, String propertyName) {
        return Optional.ofNullable(agentConfiguration.get(propertyName))
                .map(Boolean::parseBoolean);
    }

    /**
     * An absent key gives empty. A value such as "10k" throws AgentConfigurationException, which
     * names both the key and the rejected value and wraps the NumberFormatException.
     */
    private static Optional<Integer> integerProperty(Map<String, String> agentConfiguration, String propertyName) {
        return Optional.ofNullable(agentConfiguration.get(propertyName))
                .map(propertyValue -> {
                    try {
                        return Integer.parseInt(propertyValue);
                    } catch (NumberFormatException ex) {
                        throw new AgentConfigurationException(String.format("Illegal value for configuration property %s: %s (should be integer).",
                                propertyName,
                                propertyValue), ex);
                    }
                });
    }

    public Map<String, String> source() {
        return source;
    }

    public SyslogServerProperties syslog() {
        return syslog;
    }

    public Topics topics() {
        return topics;
    }
}

/*
 * Loads the agent's static settings once at construction: the version and build come from
 * /META-INF/application.properties on the classpath, and the key/value settings come from a
 * properties file on disk. Getters read that stored map on every call and parse values then. An
 * invalid number therefore fails when its getter is called, not when the bean is created. Typed
 * readers convert values: booleans use Boolean.parseBoolean, and integers must parse and, for
 * readPositiveInteger, be above zero. getKafkaConfiguration turns kafka.-prefixed entries into a
 * Kafka client map, deriving bootstrap.servers from the server host and port when it is absent.
 */
package net.ixrelia.saymon.agent.config;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.connection.AgentConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Interface to local (statically configurable) agent configuration.
 */
@Component
public class AgentConfiguration {

    private static final String CONFIG_NAME_JVM_PROPERTY = "SAYMON_AGENT_CONFIG_NAME";
    private static final String CONFIG_NAME_BACK_COMPATIBLE_JVM_PROPERTY = "SAYMON_LOCAL_AGENT_CONFIG_NAME";
    private static final String DEFAULT_CONFIG_NAME = "conf/agent.properties";

    private static final String AGENT_SERVER_HOST_PROPERTY = "server.host";
    private static final String AGENT_SERVER_HOST_LEGACY_PROPERTY = "redis.host";
    private static final String AGENT_SERVER_PORT_PROPERTY = "server.port";
    private static final String AGENT_SERVER_PORT_LEGACY_PROPERTY = "redis.port";
    private static final String AGENT_KAFKA_PROPERTY_PREFIX = "kafka.";
    private static final String AGENT_ID_PROPERTY = "agent.id";
    private static final String AGENT_SNMP_TRAP_ENABLED_PROPERTY = "agent.snmpTrapEnabled";
    private static final boolean AGENT_SNMP_TRAP_ENABLED_DEFAULT_VALUE = false;
    private static final String AGENT_SNMP_TRAP_LISTEN_PORT_PROPERTY = "agent.snmpTrapListenPort";
    private static final int AGENT_SNMP_TRAP_LISTEN_PORT_DEFAULT_VALUE = 1162;
    private static final String AGENT_SNMP_TRAP_RECEIVER_THREAD_POOL_SIZE_PROPERTY = "agent.snmpTrapReceiverThreadPoolSize";
    private static final int AGENT_SNMP_TRAP_RECEIVER_THREAD_POOL_SIZE_DEFAULT_VALUE = 4;
    private static final String AGENT_DISCOVERY_ENABLED_PROPERTY = "agent.discoveryEnabled";
    private static final boolean AGENT_DISCOVERY_ENABLED_DEFAULT_VALUE = false;
    private static final String AGENT_SCRIPTS_ENABLED_PROPERTY = "agent.scriptsEnabled";
    private static final boolean AGENT_SCRIPTS_ENABLED_DEFAULT_VALUE = true;
    private static final String AGENT_OPTIMIZED_TREAD_MANAGEMENT_PROPERTY = "agent.optimizedThreadManagement";
    private static final boolean AGENT_OPTIMIZED_TREAD_MANAGEMENT_DEFAULT_VALUE = false;

    private static final int DEFAULT_REDIS_PORT = 6379;

    private static final int DEFAULT_KAFKA_PORT = 9092;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ArtifactVersion agentVersion;
    private final String agentBuild;
    /**
     * The map comes from Maps.fromProperties and is not changed after construction.
     */
    private final Map<String, String> agentConfigurationProperties;

    public AgentConfiguration() throws IOException {
        // determine path to configuration
        String configPath = System.getProperty(CONFIG_NAME_JVM_PROPERTY);
        // The new property name wins. The legacy name is consulted only when the new one is unset,
        // and conf/agent.properties is used when neither is set; a relative path resolves against
        // the process's current directory.
        if (configPath == null) {
            configPath = System.getProperty(CONFIG_NAME_BACK_COMPATIBLE_JVM_PROPERTY, DEFAULT_CONFIG_NAME);
        }

        // read version and build information from JAR file
        final InputStream applicationInputStream = getClass().getResourceAsStream("/META-INF/application.properties");
        ArtifactVersion applicationVersion;
        String applicationBuild;
        try {
            if (applicationInputStream == null) {
                // This throw is inside the try, so the finally block runs; the null check there
                // avoids closing a stream that was never opened.
                throw new AgentConfigurationException("Could not find application.properties in classpath");
            }

            Properties properties = new Properties();
            properties.load(applicationInputStream);
            applicationVersion = new DefaultArtifactVersion(properties.getProperty("application.version"));
            applicationBuild = properties.getProperty("application.build", "unknown");
        } catch (NullPointerException e) {
            throw new AgentConfigurationException("Null application.version in application.properties file", e);
        } finally {
            if (applicationInputStream != null) {
                IOUtils.closeQuietly(applicationInputStream);
            }
        }

        // load configuration
        logger.info("Loading agent configuration (-D{}) from \"{}\"", CONFIG_NAME_JVM_PROPERTY, configPath);
        try {
            // A missing file raises FileNotFoundException, an IOException, so it ends in the
            // AgentConfigurationException below with a hint about the JVM property. Only the root
            // cause message is kept, not the cause itself.
            InputStream configInputStream = new FileInputStream(configPath);
            try {
                final Properties config = new Properties();
                config.load(configInputStream);
                logger.info("Loaded configuration file: {}", configPath);
                agentConfigurationProperties = Maps.fromProperties(config);
            } finally {
                IOUtils.closeQuietly(configInputStream);
            }
        } catch (IOException e) {
            throw new AgentConfigurationException(String.format(
                    "Could not load agent configuration file (use -D%s to explicitly specify it): %s",
                    CONFIG_NAME_JVM_PROPERTY, ExceptionUtils.getRootCauseMessage(e)));
        }

        // The final fields are set from locals only after both loads succeed, since each try path
        // either assigns them or throws.
        agentVersion = applicationVersion;
        agentBuild = applicationBuild;
    }

    @PostConstruct
    public void postConstruct() {
        logger.info("Saymon Agent version is {} build {}", getAgentVersion(), getAgentBuild());
    }

    /**
     * Matching ignores case: both the prefix and each key are lower-cased with the English locale,
     * so Kafka.Acks=all becomes acks=all. Values keep their case. If two keys differ only in case,
     * whichever the loop visits last wins.
     */
    public Map<String, Object> getKafkaConfiguration() {
        final HashMap<String, Object> connectionConfiguration = new HashMap<>();
        final String kafkaPropertyPrefix = AGENT_KAFKA_PROPERTY_PREFIX.toLowerCase(Locale.ENGLISH);

        // copy Kafka configuration
        for (Map.Entry<String, String> propertyEntry : agentConfigurationProperties.entrySet()) {
            final String propertyName = propertyEntry.getKey().toLowerCase(Locale.ENGLISH);
            final String propertyValue = propertyEntry.getValue();

            if (propertyName.startsWith(kafkaPropertyPrefix)) {
                connectionConfiguration.put(propertyName.substring(kafkaPropertyPrefix.length()), propertyValue);
            }
        }

        // kafka.bootstrap.servers used to connect to Kafka, if not set - reuse server.host and server.port
        final String kafkaServersProperty = "bootstrap.servers";
        // Example: server.host=host1 with no port settings gives port 6379, which maps to 9092, so
        // the value is host1:9092. With server.port=7000 it is host1:7000. Without
        // kafka.bootstrap.servers this throws when no host property is set.
        if (!connectionConfiguration.containsKey(kafkaServersProperty)) {
            final String saymonServerHost = getSaymonServerHost();
            final int saymonServerPort = getSaymonServerPort();
            final int kafkaPort = (saymonServerPort == DEFAULT_REDIS_PORT ? DEFAULT_KAFKA_PORT : saymonServerPort);
            connectionConfiguration.put(kafkaServersProperty, String.format("%s:%d", saymonServerHost, kafkaPort));
        }

        // The copy is immutable, so callers cannot alter the shared configuration.
        return ImmutableMap.copyOf(connectionConfiguration);
    }

    public Optional<String> getAgentId() {
        return readString(AGENT_ID_PROPERTY);
    }

    public String getWorkingDirectory() {
        final String defaultWorkingDirectory = System.getProperty("user.dir");
        return System.getProperty(Constants.WORKING_DIRECTORY_JVM_PROPERTY, defaultWorkingDirectory);
    }

    /**
     * Example: with the default tmpdir /tmp on a Unix system, the result is /tmp/saymon-agent.
     */
    public String getTmpUpdateDirectory() {
        final String defaultTempDirectory = System.getProperty("java.io.tmpdir");
        final String configuredTempDirectory = System.getProperty(Constants.Update.TMP_UPDATE_DIRECTORY_JVM_PROPERTY, defaultTempDirectory);

        return Paths.get(configuredTempDirectory, "saymon-agent").toString();
    }

    /**
     * The list always has exactly one entry, the server host, and throws when no host is
     * configured.
     */
    public List<String> getUpdateSpareServers() {
        return Collections.singletonList(getSaymonServerHost());
    }

    public ArtifactVersion getAgentVersion() {
        return agentVersion;
    }

    public String getAgentBuild() {
        return agentBuild;
    }

    public boolean isSnmpTrapEnabled() {
        return readBoolean(AGENT_SNMP_TRAP_ENABLED_PROPERTY, AGENT_SNMP_TRAP_ENABLED_DEFAULT_VALUE);
    }

    public int getSnmpTrapListenPort() {
        return readPositiveInteger(AGENT_SNMP_TRAP_LISTEN_PORT_PROPERTY, AGENT_SNMP_TRAP_LISTEN_PORT_DEFAULT_VALUE);
    }

    public int getSnmpTrapReceiverThreadPoolSize() {
        return readPositiveInteger(AGENT_SNMP_TRAP_RECEIVER_THREAD_POOL_SIZE_PROPERTY, AGENT_SNMP_TRAP_RECEIVER_THREAD_POOL_SIZE_DEFAULT_VALUE);
    }

    public boolean isDiscoveryEnabled() {
        return readBoolean(AGENT_DISCOVERY_ENABLED_PROPERTY, AGENT_DISCOVERY_ENABLED_DEFAULT_VALUE);
    }

    public boolean isScriptingEnabled() {
        return readBoolean(AGENT_SCRIPTS_ENABLED_PROPERTY, AGENT_SCRIPTS_ENABLED_DEFAULT_VALUE);
    }

    public boolean isOptimizedThreadManagement() {
        return readBoolean(AGENT_OPTIMIZED_TREAD_MANAGEMENT_PROPERTY, AGENT_OPTIMIZED_TREAD_MANAGEMENT_DEFAULT_VALUE);
    }

    private Optional<String> readString(final String propertyName) {
        return Optional.fromNullable(agentConfigurationProperties.get(propertyName));
    }

    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case, so a value like yes or 1
     * reads as false rather than failing.
     */
    private Optional<Boolean> readBoolean(final String propertyName) {
        return Optional.fromNullable(agentConfigurationProperties.get(propertyName))
                .transform(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String propertyValue) {
                        return Boolean.parseBoolean(propertyValue);
                    }
                });
    }

    private boolean readBoolean(final String propertyName, final boolean defaultValue) {
        return readBoolean(propertyName).or(defaultValue);
    }

    /**
     * Integer.parseInt does not trim, so a value with trailing spaces fails.
     * AgentConfigurationException is thrown from inside apply, so it must be an unchecked
     * exception.
     */
    private Optional<Integer> readInteger(final String propertyName) {
        return Optional.fromNullable(agentConfigurationProperties.get(propertyName))
                .transform(new Function<String, Integer>() {
                    @Override
                    public Integer apply(String propertyValue) {
                        try {
                            return Integer.parseInt(propertyValue);
                        } catch (NumberFormatException ex) {
                            throw new AgentConfigurationException(String.format(
                                    "Illegal value for configuration property %s: %s (should be integer).",
                                    propertyName, propertyValue), ex);
                        }
                    }
                });
    }

    /**
     * The default also passes through the check. A configured 0 or negative value throws, for
     * example agent.snmpTrapListenPort=0. No upper bound is enforced.
     */
    private int readPositiveInteger(final String propertyName, final int defaultValue) {
        int propertyValue = readInteger(propertyName).or(defaultValue);
        if (propertyValue <= 0) {
            throw new AgentConfigurationException(String.format("Illegal value for configuration property %s: %d (should be positive integer).", propertyName, propertyValue));
        }

        return propertyValue;
    }

    private String getSaymonServerHost() {
        // server.host is preferred and redis.host is used only when it is absent. The error names
        // only the new property.
        final Optional<String> serverHost = readString(AGENT_SERVER_HOST_PROPERTY)
                .or(readString(AGENT_SERVER_HOST_LEGACY_PROPERTY));

        if (!serverHost.isPresent()) {
            throw new AgentConfigurationException(String.format(
                    "Missing required configuration property: %s.",
                    AGENT_SERVER_HOST_PROPERTY));
        }

        return serverHost.get();
    }

    private int getSaymonServerPort() {
        // The legacy port is read first because it becomes the default for server.port. An invalid
        // redis.port therefore throws even when server.port is valid. Example: only
        // redis.port=6380 gives 6380, and neither property gives 6379.
        final int legacyServerPort = readPositiveInteger(AGENT_SERVER_PORT_LEGACY_PROPERTY, DEFAULT_REDIS_PORT);
        return readPositiveInteger(AGENT_SERVER_PORT_PROPERTY, legacyServerPort);
    }
}

/*
 * Spring configuration that builds the agent's shared services. agentProperties is the root bean:
 * it finds the properties file, loads it, adds build metadata and two optional JVM system paths,
 * and every other bean here reads its settings from it. The Kafka publisher and subscriber each
 * copy the Kafka map and add their own overrides. The publisher is wrapped in an in-memory buffer
 * only when a buffer capacity is configured. objectMapper also hands its instance to the static
 * JsonUtils, so JSON handling through that helper depends on this bean being created.
 */
package net.ixrelia.saymon.agent.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.backend.BufferedMessagePublisher;
import net.ixrelia.saymon.agent.backend.JsonSerializer;
import net.ixrelia.saymon.agent.backend.KafkaMessagePublisher;
import net.ixrelia.saymon.agent.backend.KafkaMessageSubscriber;
import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.backend.MessageSubscriber;
import net.ixrelia.saymon.agent.os.DefaultOperatingSystemResolver;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.snmp.SnmpTrapKeyGenerator;
import net.ixrelia.saymon.agent.snmp.SnmpTrapReceiver;
import net.ixrelia.saymon.agent.syslog.SyslogServerProperties;
import net.ixrelia.saymon.agent.util.AgentUtils;
import net.ixrelia.saymon.agent.util.JsonUtils;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import oshi.SystemInfo;

/**
 * With proxyBeanMethods=false, bean methods are not intercepted, so dependencies arrive as method
 * parameters instead of through calls between bean methods.
 */
@Configuration(proxyBeanMethods = false)
@ComponentScan("net.ixrelia.saymon.agent")
public class AgentSpringConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(AgentSpringConfiguration.class);

    /**
     * These names are read with System.getProperty, so they must be passed as -D JVM options;
     * environment variables are not checked.
     */
    private final static String pidFilePathJvmProperty = "SAYMON_AGENT_PID_FILE";
    private final static String applicationUpdateDirectoryPathJvmProperty = "SAYMON_AGENT_UPDATE_DIRECTORY";

    @Bean
    public AgentProperties agentProperties() {

        // Resolves the path from the environment, then a system property, then the default
        // "conf/agent.properties".
        String configurationFilePath = GlobalRuntime.lookupConfigLocation();
        if (configurationFilePath == null)
            throw new AgentConfigurationException("Unable to resolve configuration file");

        logger.info("Load SAYMON Agent configuration {}.", configurationFilePath);

        Path configurationFile = Paths.get(configurationFilePath);
        final Map<String, String> props;

        // Files.newBufferedReader decodes as UTF-8, so bytes that are not valid UTF-8 raise an
        // IOException and end up in the wrapped configuration error below.
        try (Reader configurationFileReader = Files.newBufferedReader(configurationFile)) {
            Properties configurationProperties = new Properties();
            configurationProperties.load(configurationFileReader);
            // Guava copies the loaded Properties into an immutable map of strings.
            props = Maps.fromProperties(configurationProperties);
        } catch (IOException ex) {
            throw new AgentConfigurationException(String.format("Failed to load agent configuration file %s", configurationFilePath), ex);
        }

        // Null when /build.properties is not on the classpath; AgentProperties accepts that.
        BuildMetadata build = AppInfo.lookupBuildMetadata();
        String pidFilePath = System.getProperty(pidFilePathJvmProperty);
        Path pidFile;
        if (pidFilePath != null) {
            // Made absolute against the working directory at startup, so later changes to the
            // working directory do not move the file.
            pidFile = Paths.get(pidFilePath).toAbsolutePath();
        } else {
            pidFile = null;
        }
        String applicationUpdateDirectoryPath = System.getProperty(applicationUpdateDirectoryPathJvmProperty);
        Path applicationUpdateUnpackDirectory;
        if (applicationUpdateDirectoryPath != null) {
            // Appends a fixed child directory, so "/opt/upd" becomes
            // "/opt/upd/saymon-agent-update".
            applicationUpdateUnpackDirectory = Paths.get(applicationUpdateDirectoryPath, "saymon-agent-update").toAbsolutePath();
        } else {
            applicationUpdateUnpackDirectory = null;
        }

        var bean = new AgentProperties(props, build, pidFile, applicationUpdateUnpackDirectory);
        // Logs the full settings summary, which excludes the Kafka map.
        logger.info(bean.toString());

        return bean;
    }

    /**
     * Exposes the instance already built inside AgentProperties, so injection points get the same
     * object instead of a second parse.
     */
    @Bean
    public SyslogServerProperties syslogServerProperties(AgentProperties agentProperties) {
        return agentProperties.syslog();
    }

    @Bean
    public ObjectMapper objectMapper() {
        // Unknown JSON fields are ignored instead of failing deserialization, and JavaTimeModule
        // adds support for java.time types.
        ObjectMapper bean = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        bean.registerModule(new JavaTimeModule());
        JsonUtils.init(bean);
        return bean;
    }

    @Bean
    public OSRuntime osRuntime() {
        SystemInfo systemInfo = new SystemInfo();
        return new OSRuntime(systemInfo, new DefaultOperatingSystemResolver().resolve());
    }

    @Bean
    public MessagePublisher messagePublisher(AgentProperties agentProperties,
                                             SnmpTrapKeyGenerator snmpTrapKeyGenerator,
                                             ObjectMapper objectMapper) {
        // A mutable copy is needed because kafka() is read-only and overrides are added below.
        Map<String, Object> kafkaProducerProperties = new HashMap<>();
        kafkaProducerProperties.putAll(agentProperties.kafka());
        Optional<Integer> inMemoryMetricsBufferCapacity = agentProperties.inMemoryMetricsBufferCapacity();
        // These puts run after putAll, so they replace any kafka.retries or
        // kafka.request.timeout.ms value from the file whenever the buffer is enabled.
        if (inMemoryMetricsBufferCapacity.isPresent()) {
            //turn off retries in kafka when the in-memory buffer is used
            kafkaProducerProperties.put(ProducerConfig.RETRIES_CONFIG, 0);
            //short request timeout for the buffered publisher
            kafkaProducerProperties.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 1000);
        }
        StringSerializer stringSerializer = new StringSerializer();
        JsonSerializer jsonSerializer = new JsonSerializer(objectMapper);
        // Record keys are written as plain strings, and values go through JsonSerializer with the
        // shared ObjectMapper.
        var kafkaProducer = new KafkaProducer<String, Object>(
                Collections.unmodifiableMap(kafkaProducerProperties),
                stringSerializer,
                jsonSerializer);
        MessagePublisher kafkaMessagePublisher = new KafkaMessagePublisher(kafkaProducer, snmpTrapKeyGenerator, agentProperties.topics());
        MessagePublisher messagePublisher;
        // The buffer wraps the Kafka publisher with the configured capacity. With no capacity,
        // callers use the Kafka publisher directly.
        if (inMemoryMetricsBufferCapacity.isPresent()) {
            //non-shared, single-thread executor service for the buffer consumer
            ExecutorService bufferConsumerExecutor = Executors.newSingleThreadExecutor(AgentUtils.poolNameThreadFactory("buffered-publisher"));
            messagePublisher = new BufferedMessagePublisher(
                    kafkaMessagePublisher,
                    inMemoryMetricsBufferCapacity.get(),
                    bufferConsumerExecutor);
        } else {
            messagePublisher = kafkaMessagePublisher;
        }
        return messagePublisher;
    }

    @Bean
    public MessageSubscriber messageSubscriber(AgentProperties agentProperties) {
        // The cached pool creates threads as needed and reuses idle ones, named through the
        // "kafka-poll" factory.
        ExecutorService kafkaPollExecutor = Executors.newCachedThreadPool(AgentUtils.poolNameThreadFactory("kafka-poll"));
        Map<String, Object> kafkaConsumerProperties = new HashMap<>();
        kafkaConsumerProperties.putAll(agentProperties.kafka());
        // Set after putAll, so these two values always replace kafka.auto.offset.reset and
        // kafka.enable.auto.commit from the file.
        kafkaConsumerProperties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
        kafkaConsumerProperties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
        return new KafkaMessageSubscriber(Collections.unmodifiableMap(kafkaConsumerProperties), kafkaPollExecutor);
    }

    @Bean
    public SnmpTrapReceiver snmpTrapReceiver(AgentProperties props,
                                             AgentIdDataSource agentIdDataSource,
                                             MessagePublisher messagePublisher) {
        return new SnmpTrapReceiver(props.snmp(),
                agentIdDataSource,
                messagePublisher);
    }

}

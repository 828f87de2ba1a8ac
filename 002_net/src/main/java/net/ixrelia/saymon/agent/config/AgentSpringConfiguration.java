/*
 * Configures the Spring context: it scans the agent package for components, enables scheduled
 * methods and defines shared beans. These beans are the event bus, a Gson instance with a custom
 * serializer for database query readings, the system information proxies, the resolved operating
 * system and the Kafka producer. Failures while creating a bean, such as a missing native library
 * or missing server settings, abort context creation, and AgentDaemon.main reports them.
 */
package net.ixrelia.saymon.agent.config;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.ixrelia.saymon.agent.connection.AgentConfigurationException;
import net.ixrelia.saymon.agent.connection.KafkaJsonSerializer;
import net.ixrelia.saymon.agent.dto.result.DatabaseQuerySensorReading;
import net.ixrelia.saymon.agent.dto.result.adapters.DatabaseQuerySensorReadingJsonSerializer;
import net.ixrelia.saymon.agent.os.DefaultOperatingSystemResolver;
import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sigar.SigarGuard;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.hyperic.sigar.Humidor;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@ComponentScan("net.ixrelia.saymon.agent")
@EnableScheduling
public class AgentSpringConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    public EventBus eventBus() {
        // The handler logs exceptions thrown by subscribers, so a failing handler does not reach
        // the code that posted the event.
        return new EventBus(new SubscriberExceptionHandler() {
            @Override
            public void handleException(Throwable exception, SubscriberExceptionContext context) {
                logger.error("Exception while handling internal event", exception);
            }
        });
    }

    @Bean
    public Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapter(DatabaseQuerySensorReading.class, new DatabaseQuerySensorReadingJsonSerializer())
                .create();
    }

    @Bean
    public SigarProxy sigarProxy() {
        // The proxy comes from the Humidor singleton. The sigar bean below wraps a separately
        // created Sigar.
        return Humidor.getInstance().getSigar();
    }

    @Bean
    public OperatingSystem operatingSystem(AgentConfiguration agentConfiguration, SigarProxy sigarProxy) {
        OperatingSystem os = new DefaultOperatingSystemResolver(agentConfiguration, sigarProxy).resolve();
        logger.info("Operating system is " + os);

        return os;
    }

    @Bean
    public SigarGuard sigar() throws AgentConfigurationException {
        final Sigar sigar = new Sigar();
        // Startup fails here when the native library did not load. AgentDaemon.main logs only this
        // message because it is an AgentConfigurationException.
        if (sigar.getNativeLibrary() == null) {
            throw new AgentConfigurationException("Could not load system information native library (use -Djava.library.path to explicitly specify the native library path)");
        }

        return new SigarGuard(sigar);
    }

    @Bean
    public KafkaProducer<String, Object> kafkaProducer(AgentConfiguration agentConfiguration, Gson gson) {
        // Keys are sent as strings and values as JSON through the shared Gson bean. The connection
        // settings come from getKafkaConfiguration, so missing host settings make this bean fail
        // when it is created.
        return new KafkaProducer<>(agentConfiguration.getKafkaConfiguration(), new StringSerializer(), new KafkaJsonSerializer(gson));
    }

}

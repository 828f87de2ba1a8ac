/*
 * Creates a new Kafka message producer on every call, from the agent's shared Kafka settings and
 * the injected Gson instance. Callers in this package use it.
 */
package net.ixrelia.saymon.agent.connection;

import com.google.gson.Gson;

import net.ixrelia.saymon.agent.config.AgentConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessageProducerFactory {

    @Autowired
    private AgentConfiguration agentConfiguration;

    @Autowired
    private Gson gson;

    MessageProducer getDefaultProducer() {
        return new KafkaMessageProducer(agentConfiguration.getKafkaConfiguration(), gson);
    }
}

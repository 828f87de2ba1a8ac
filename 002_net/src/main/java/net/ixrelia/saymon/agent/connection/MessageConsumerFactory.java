/*
 * Builds a Kafka-backed consumer from the agent's Kafka settings plus fixed consumer options, with
 * a group id and unread policy chosen by the caller.
 */
package net.ixrelia.saymon.agent.connection;

import com.google.common.collect.ImmutableMap;

import java.util.Properties;

import net.ixrelia.saymon.agent.config.AgentConfiguration;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessageConsumerFactory {

    @Autowired
    private AgentConfiguration agentConfiguration;

    /**
     * Package-private. The registrator and the event listener call it with their own group ids,
     * one derived from the registration id and one from the agent id.
     */
    MessageConsumer getConsumer(String groupId, MessageConsumerUnreadPolicy unreadPolicy) {
        final ImmutableMap.Builder<String, Object> consumerConfiguration =
                new ImmutableMap.Builder<>();

        consumerConfiguration.putAll(agentConfiguration.getKafkaConfiguration());

        // These five keys are added after the shared settings. If those settings already contain
        // any of them, build() throws IllegalArgumentException on the duplicate key.
        consumerConfiguration.put("group.id", groupId);
        consumerConfiguration.put("key.deserializer", StringDeserializer.class.getName());
        consumerConfiguration.put("value.deserializer", StringDeserializer.class.getName());
        // A group with no committed offset starts at the end of each topic, and offsets are then
        // committed automatically.
        consumerConfiguration.put("auto.offset.reset", "latest");
        consumerConfiguration.put("enable.auto.commit", "true");

        final Properties consumerProperties = new Properties();
        // Properties receives a copy of the built immutable map.
        consumerProperties.putAll(consumerConfiguration.build());
        return new KafkaMessageConsumer(consumerProperties, unreadPolicy);
    }
}

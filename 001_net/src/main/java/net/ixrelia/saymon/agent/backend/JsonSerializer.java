package net.ixrelia.saymon.agent.backend;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Kafka value serializer writing messages as JSON with the agent's object mapper.
 */
public class JsonSerializer implements Serializer<Object> {
    private final ObjectMapper objectMapper;

    public JsonSerializer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        try {
            // A null message becomes a null Kafka value. A mapping failure is rethrown as Kafka's
            // SerializationException, naming the topic.
            return data == null ? null : objectMapper.writeValueAsBytes(data);
        } catch (JsonProcessingException ex) {
            throw new SerializationException("Failed to serialize message for topic " + topic, ex);
        }
    }
}

package net.ixrelia.saymon.agent.backend;

import java.util.concurrent.Future;

import net.ixrelia.saymon.agent.api.ServiceResponse;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationAcknowledgement;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationRequest;
import net.ixrelia.saymon.agent.backend.message.NetworkDiscoveryNotification;
import net.ixrelia.saymon.agent.backend.message.Poll;
import net.ixrelia.saymon.agent.backend.message.SensorTaskResult;
import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;
import net.ixrelia.saymon.agent.config.Topics;
import net.ixrelia.saymon.agent.handler.TaskResultHeaders;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.snmp.SnmpTrapKeyGenerator;
import net.ixrelia.saymon.agent.syslog.SyslogEvent;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends every outbound message to its Kafka topic as JSON.
 */
public class KafkaMessagePublisher implements MessagePublisher {
    private static final Logger logger = LoggerFactory.getLogger(KafkaMessagePublisher.class);

    private final KafkaProducer<String, Object> producer;
    private final SnmpTrapKeyGenerator snmpTrapKeyGenerator;
    private final Topics topics;

    public KafkaMessagePublisher(KafkaProducer<String, Object> producer,
                                 SnmpTrapKeyGenerator snmpTrapKeyGenerator,
                                 Topics topics) {
        this.producer = producer;
        this.snmpTrapKeyGenerator = snmpTrapKeyGenerator;
        this.topics = topics;
    }

    /**
     * Metadata goes to the metadata topic, readings with stat operators to the stat operators
     * topic and all other results to the readings topic, keyed by entity type and ID.
     */
    @Override
    public Future<?> publish(SensorTaskResult taskResult) {
        final String topic;
        // Metadata is checked first, so a metadata result goes to the metadata topic even if its
        // headers carry stat operators.
        if (taskResult.payload() instanceof ResultMetadata) {
            topic = topics.sensorReadingMetadataTopic();
        } else if (taskResult.headers().hasStatOperators()) {
            topic = topics.sensorStatOperatorsTopic();
        } else {
            topic = topics.sensorReadingTopic();
        }
        // This writes into the caller's headers. Every call, including a resend of the same
        // result, overwrites the time with the current one.
        taskResult.headers().put(TaskResultHeaders.RESULT_SEND_TIME, System.currentTimeMillis());
        // Keying by entity sends every result of one entity to the same partition, so Kafka keeps
        // them in order.
        return send(topic, taskResult.entityType() + "-" + taskResult.entityId(), taskResult);
    }

    @Override
    public Future<?> publish(SnmpTrapNotification notification) {
        return send(topics.snmpTrapNotificationTopic(), snmpTrapKeyGenerator.generateKey(notification), notification);
    }

    @Override
    public Future<?> publish(SyslogEvent event) {
        return send(topics.syslogEventTopic(), SyslogEvent.key(event), event);
    }

    @Override
    public Future<?> publish(NetworkDiscoveryNotification notification) {
        return send(topics.networkDiscoveryNotificationTopic(), notification.agentId(), notification);
    }

    @Override
    public Future<?> publish(AgentRegistrationRequest registrationRequest) {
        // The request and its acknowledgement share a topic and a registration-ID key, so they
        // land on one partition in order.
        return send(topics.agentRegistrationTopic(), registrationRequest.registrationId(), registrationRequest);
    }

    @Override
    public Future<?> publish(AgentRegistrationAcknowledgement registrationAck) {
        return send(topics.agentRegistrationTopic(), registrationAck.registrationId(), registrationAck);
    }

    @Override
    public Future<?> publish(Poll.ApplicationUpdate applicationUpdate) {
        return send(topics.pollApplicationUpdateTopic(), applicationUpdate.getAgentId(), applicationUpdate);
    }

    @Override
    public Future<?> publish(Poll.AgentTasks agentTasks) {
        return send(topics.pollAgentTasksTopic(), agentTasks.getAgentId(), agentTasks);
    }

    @Override
    public Future<?> publish(ServiceResponse serviceResponse) {
        return send(topics.apiResponseTopic(), serviceResponse.agentId(), serviceResponse);
    }

    /**
     * The callback only logs. The failure is still reported through the returned future, which is
     * what callers waiting on the send observe.
     */
    private Future<?> send(String topic, String key, Object message) {
        logger.debug("Publish message to {} key={}: {}", topic, key, message);
        return producer.send(new ProducerRecord<>(topic, key, message), (metadata, ex) -> {
            if (ex != null) {
                logger.warn("Failed to publish message to {}: {}", topic, ex.getMessage());
            }
        });
    }

    @Override
    public void close() {
        // Kafka's close() waits for records already handed to the producer to finish sending.
        producer.close();
    }
}

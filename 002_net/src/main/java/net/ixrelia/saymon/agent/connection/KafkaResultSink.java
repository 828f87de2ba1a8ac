/*
 * Publishes task results and agent events through one injected, shared Kafka producer, choosing
 * the topic from the result payload or the event type.
 */
package net.ixrelia.saymon.agent.connection;

import com.google.common.base.CaseFormat;

import net.ixrelia.saymon.agent.dto.event.AgentEventDto;
import net.ixrelia.saymon.agent.dto.result.AgentTaskResult;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("Kafka")
public class KafkaResultSink implements AgentTaskResultSink, EventSink {

    private static final String STAT_TOPIC = "AGENT_STAT";
    private static final String STAT_META_TOPIC = "AGENT_STAT_META";


    @Autowired
    private KafkaProducer<String, Object> producer;


    @Override
    public void writeAgentTaskResult(AgentTaskResult agentTaskResult) {
        // Results whose payload is ResultMetadata go to AGENT_STAT_META, and all others go to
        // AGENT_STAT.
        final boolean isMeta = agentTaskResult.getPayload() instanceof ResultMetadata;
        final String topic = isMeta ? STAT_META_TOPIC : STAT_TOPIC;

        // The key joins entity type and id with a hyphen, e.g. type "host" and id 7 give "host-7",
        // so all results for one entity share a key. The method never throws ConnectionException.
        producer.send(new ProducerRecord<String, Object>(topic,
                agentTaskResult.getEntityType() + "-" + agentTaskResult.getEntityId(),
                        agentTaskResult));
    }

    @Override
    public void sendEvent(AgentEventDto<?> eventDto) {
        // The topic is the event type converted from lower-hyphen to upper-underscore, e.g.
        // "some-event" becomes "SOME_EVENT". The record carries no key.
        producer.send(new ProducerRecord<String, Object>(
                        CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_UNDERSCORE, eventDto.getType()),
                        eventDto));
    }
}

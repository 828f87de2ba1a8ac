/*
 * Sends one object to a Kafka topic as a keyless record. For each single send it opens a producer
 * from the given properties, with string keys and a Gson-backed value serializer.
 */
package net.ixrelia.saymon.agent.connection;

import com.google.gson.Gson;

import java.util.Map;

import net.ixrelia.saymon.agent.lang.InClosure;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaMessageProducer implements MessageProducer {

    private final Logger logger = LoggerFactory.getLogger(getClass());


    private final Map<String, Object> props;

    private final Gson gson;


    public KafkaMessageProducer(Map<String, Object> props, Gson gson) {
        this.props = props;
        this.gson = gson;
    }

    @Override
    public void send(final String topic, final Object message) {
        withProducer(new InClosure<KafkaProducer<String, Object>>() {
            @Override
            public void apply0(KafkaProducer<String, Object> producer) {
                logger.info("<== Sending server message, topic={}, message={}", topic, message);
                // The record has no key, so the producer chooses the partition. Kafka's send is
                // asynchronous, and the producer's close when withProducer exits waits for pending
                // sends to complete.
                producer.send(new ProducerRecord<String, Object>(topic, message));
            }
        });
    }

    // a new producer is created for each operation and closed afterwards
    private void withProducer(InClosure<KafkaProducer<String, Object>> op) {
        // try-with-resources closes the producer even when op throws. Exceptions from the send are
        // not caught here and reach the caller of send.
        try (KafkaProducer<String, Object> producer = new KafkaProducer<>(
                props, new StringSerializer(), new KafkaJsonSerializer(gson))) {

            op.apply(producer);
        }
    }
}

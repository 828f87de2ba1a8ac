package net.ixrelia.saymon.agent.backend;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.ixrelia.saymon.agent.backend.message.MessageFromServer;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each subscription polls its own Kafka consumer on a thread of the given executor.
 */
public class KafkaMessageSubscriber implements MessageSubscriber {
    private static final Logger logger = LoggerFactory.getLogger(KafkaMessageSubscriber.class);

    private final Map<String, Object> consumerProperties;
    private final ExecutorService pollExecutor;
    /**
     * Poll threads are tracked so close() can tell whether it is running on one of them.
     */
    private final Set<Thread> pollThreads = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public KafkaMessageSubscriber(Map<String, Object> consumerProperties, ExecutorService pollExecutor) {
        this.consumerProperties = consumerProperties;
        this.pollExecutor = pollExecutor;
    }

    @Override
    public void subscribe(String groupId,
                          Collection<String> topics,
                          Duration pollTimeout,
                          Consumer<Subscription> onSubscription,
                          Predicate<MessageFromServer> onMessage,
                          BooleanSupplier isRunning,
                          Consumer<? super Exception> onError) {
        final var cancelled = new AtomicBoolean();
        // Cancelling only sets a flag. The loop notices it once the current poll returns, within
        // pollTimeout.
        final Subscription subscription = () -> cancelled.set(true);
        // The shared properties are copied so this group ID never leaks into other subscriptions.
        final Map<String, Object> properties = new HashMap<>(consumerProperties);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);

        pollExecutor.execute(() -> {
            pollThreads.add(Thread.currentThread());
            try (var consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
                final var established = new AtomicBoolean();
                consumer.subscribe(topics, new ConsumerRebalanceListener() {
                    @Override
                    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                    }

                    /**
                     * The start positions are committed before the subscriber is told, so a
                     * message sent in answer to what onSubscription publishes is read even after
                     * a restart.
                     */
                    @Override
                    public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                        // Calling position() resolves each start offset, so commitSync has a
                        // position to commit even before any record is consumed.
                        partitions.forEach(consumer::position);
                        consumer.commitSync();
                        // onSubscription runs only on the first assignment, not again after a
                        // rebalance.
                        if (established.compareAndSet(false, true)) {
                            logger.info("Subscribed to {} as {}.", topics, groupId);
                            onSubscription.accept(subscription);
                        }
                    }
                });
                while (!closed && !cancelled.get() && isRunning.getAsBoolean()) {
                    for (var record : consumer.poll(pollTimeout)) {
                        logger.debug("Received message {}.", record);
                        // A message that is not handled is read again by the next poll.
                        if (!onMessage.test(new MessageFromServer(record.topic(), record.value()))) {
                            // Seeking back to the unhandled record discards the rest of the batch.
                            // The next poll fetches again from that record.
                            consumer.seek(new TopicPartition(record.topic(), record.partition()), record.offset());
                            break;
                        }
                        // The rest of the batch is left for the next subscriber of the group: the
                        // position committed on close is just past the handled message.
                        if (cancelled.get() || !isRunning.getAsBoolean()) {
                            consumer.seek(new TopicPartition(record.topic(), record.partition()), record.offset() + 1);
                            // Returning leaves the try block, which closes the consumer.
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                // Exceptions raised while closing or cancelling are expected and not reported.
                // Stopping because isRunning turns false is not an error.
                if (!closed && !cancelled.get()) {
                    onError.accept(ex);
                }
            } finally {
                // The thread is removed even when polling fails, so a later close() does not
                // mistake it for a live poll thread.
                pollThreads.remove(Thread.currentThread());
            }
        });
    }

    /**
     * The poll loops see the flag within their poll timeout and close their consumers, which
     * commits their positions; only consumers still running after that are interrupted. Closed
     * from a poll thread (a message handler closing the application), it does not wait for itself.
     */
    @Override
    public void close() throws InterruptedException {
        closed = true;
        // shutdown() lets the loops exit on the flag. Only loops still running after 10 s are
        // interrupted.
        pollExecutor.shutdown();
        if (!pollThreads.contains(Thread.currentThread()) && !pollExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
            pollExecutor.shutdownNow();
        }
    }
}

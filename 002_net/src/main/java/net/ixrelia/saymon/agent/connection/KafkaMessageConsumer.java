/*
 * Consumes string messages from Kafka topics. listen starts a background thread that creates any
 * missing topics, subscribes, signals the returned future and then hands each record to a handler
 * as a ServerMessage until the thread is interrupted. listenOne stops after the first message, and
 * fetchLastMessage reads the newest record of a topic's partition 0. Each of these opens its own
 * KafkaConsumer through withConsumer and closes it when done. Only the most recently started
 * listener thread is kept in listenerThread, and that is the one stopListening interrupts.
 */
package net.ixrelia.saymon.agent.connection;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.ixrelia.saymon.agent.lang.InClosure;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaMessageConsumer implements MessageConsumer {

	/**
	 * Used both as the poll timeout in milliseconds and as the wait before ensureTopics retries.
	 */
	private static final int POLL_TIMEOUT = 5000;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final Properties props;

	private final MessageConsumerUnreadPolicy unreadPolicy;

	/**
	 * Volatile so that stopListening, called from another thread, sees the thread stored by the
	 * latest listen.
	 */
	private volatile Thread listenerThread;

	public KafkaMessageConsumer(Properties props, MessageConsumerUnreadPolicy unreadPolicy) {
		// A copy, so later changes to the caller's Properties do not reach consumers created here.
		this.props = (Properties) props.clone();
		this.unreadPolicy = unreadPolicy;
	}

	@Override
	public ListenableFuture<Void> listen(final Collection<String> topics, final InClosure<ServerMessage> handler) {
		// Completes once the subscription is in place, or fails with the setup exception; it does
		// not track the message loop.
		final SettableFuture<Void> future = SettableFuture.create();
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				withConsumer(new InClosure<KafkaConsumer<String, String>>() {
					@Override
					public void apply0(final KafkaConsumer<String, String> consumer) {
						// Polling a topic that does not exist yet would not deliver its messages,
						// so missing topics are created first; this blocks until they exist or the
						// thread is interrupted, which fails the returned future.
						try {
							ensureTopics(new HashSet<>(topics));
							consumer.subscribe(topics);
							if (unreadPolicy == MessageConsumerUnreadPolicy.IGNORE) {
								// skip messages published before subscribing
								consumer.poll(0);
								consumer.seekToEnd(Collections.<TopicPartition>emptySet());
							}
						} catch (RuntimeException e) {
							future.setException(e);
							throw e;
						}
						future.set(null);
						while (!Thread.currentThread().isInterrupted()) {
							ConsumerRecords<String, String> records = consumer.poll(POLL_TIMEOUT);
							for (ConsumerRecord<String, String> record : records) {
								logger.info("==> Received server message: {}", record);
								try {
									handler.apply(new ServerMessage(record.topic(), record.value()));
								} catch (Exception e) {
									logger.error("Failed to handle server message:", e);
								}
							}
						}
					}
				});
			}
		}, "KafkaConsumer-" + props.getProperty("group.id"));
		thread.start();
		// Overwrites any earlier listener thread without interrupting it, so that thread keeps
		// running and can no longer be reached through stopListening.
		listenerThread = thread;
		return future;
	}

	@Override
	public ListenableFuture<Void> listenOne(final String topic, final InClosure<ServerMessage> handler) {
		// The returned future is listen's own, so it completes on subscription rather than on the
		// first message.
		return listen(Collections.singleton(topic), new InClosure<ServerMessage>() {
			@Override
			public void apply0(final ServerMessage input) {
				try {
					handler.apply(input);
				} finally {
					// Runs even if the handler throws, so at most the first message received is
					// handled; other records from the same poll may still reach the handler before
					// the interrupt is seen. The handler runs on this call's own listener thread,
					// which is the one to stop even if listen was called again since.
					Thread.currentThread().interrupt();
				}
			}
		});
	}

	@Override
	public void stopListening() {
		if (listenerThread != null) {
			listenerThread.interrupt();
			// Clearing the field makes a second call a no-op.
			listenerThread = null;
		}
	}

	@Override
	public Optional<String> fetchLastMessage(final String topic) {
		return withConsumer(new Function<KafkaConsumer<String, String>, Optional<String>>() {
			@Override
			public Optional<String> apply(KafkaConsumer<String, String> consumer) {
				// Only partition 0 is read; topics created by ensureTopics have exactly one
				// partition.
				TopicPartition partition0 = new TopicPartition(topic, 0);
				Set<TopicPartition> partitionC = Collections.singleton(partition0);

				// The end offset is the position after the last record: an end offset of 10 seeks
				// to 9, while an empty partition with end offset 0 seeks to max(0, -1) = 0, finds
				// nothing and yields absent.
				Map<TopicPartition, Long> offsets = consumer.endOffsets(partitionC);
				Long offset = offsets.get(partition0);
				if (offset == null) {
					return Optional.absent();
				}

				consumer.assign(partitionC);
				consumer.poll(0);
				consumer.seek(partition0, Math.max(0, offset - 1));

				ConsumerRecords<String, String> readResult = consumer.poll(POLL_TIMEOUT);
				// Null when the poll returns no records within the timeout.
				ConsumerRecord<String, String> lastRead = Iterables.getLast(readResult, null);
				if (lastRead != null) {
					return Optional.of(lastRead.value());
				}

				return Optional.absent();
			}
		});
	}

	/**
	 * Repeats until every requested topic exists: it lists the topics, creates the missing ones
	 * with one partition and replication factor 1, then checks again. An ExecutionException from
	 * either call waits POLL_TIMEOUT ms and retries, and interruption of a get or the sleep
	 * becomes a RuntimeException. In every case the admin client is closed.
	 */
	private void ensureTopics(Set<String> topics) {
		final Properties adminClientProps = new Properties();
		// Only the bootstrap servers are passed on to the admin client.
		adminClientProps.setProperty("bootstrap.servers", props.getProperty("bootstrap.servers"));

		final AdminClient adminClient = AdminClient.create(adminClientProps);
		try {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					logger.info("Checking for Kafka topics: {}", topics);
					final Set<String> existingTopics = adminClient.listTopics()
							.names()
							.get();
					// A live view of the requested topics minus the existing ones.
					final Sets.SetView<String> difference = Sets.difference(topics, existingTopics);
					if (difference.isEmpty()) {
						return;
					}
					logger.info("Missing topics in Kafka (will create): {}", difference);
					adminClient.createTopics(Collections2.transform(difference, new Function<String, NewTopic>() {
						@Override
						public NewTopic apply(String topic) {
							return new NewTopic(topic, 1, (short) 1);
						}
					})).all().get();
				} catch (ExecutionException e) {
					logger.warn("Failed to create topics in Kafka (will re-attempt): {}", ExceptionUtils.getRootCauseMessage(e));
					Thread.sleep(POLL_TIMEOUT);
				}
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted.");
		} finally {
			adminClient.close();
		}
	}

	@Nullable
	private <T> T withConsumer(Function<KafkaConsumer<String, String>, T> op) {
		final KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props);
		try {
			return op.apply(consumer);
		} finally {
			try {
				consumer.close();
			} catch (Exception e) {
			}
		}
	}

}

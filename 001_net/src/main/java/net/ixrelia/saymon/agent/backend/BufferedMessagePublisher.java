package net.ixrelia.saymon.agent.backend;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.ixrelia.saymon.agent.api.ServiceResponse;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationAcknowledgement;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationRequest;
import net.ixrelia.saymon.agent.backend.message.NetworkDiscoveryNotification;
import net.ixrelia.saymon.agent.backend.message.Poll;
import net.ixrelia.saymon.agent.backend.message.SensorTaskResult;
import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;
import net.ixrelia.saymon.agent.syslog.SyslogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps up to {@code capacity} messages in memory and hands them to the delegate one at a time
 * from a single consumer thread. A message whose send fails stays at the head of the buffer and
 * is sent again, so messages published while the broker is away arrive once it is back; when the
 * buffer is full the oldest message is dropped.
 */
public class BufferedMessagePublisher implements MessagePublisher {
    private static final Logger logger = LoggerFactory.getLogger(BufferedMessagePublisher.class);
    /**
     * A failed send is retried after 1 s, with no limit on attempts.
     */
    private static final long retryDelayMillis = 1000;

    private final MessagePublisher delegate;
    private final BlockingDeque<Pending> buffer;
    private final ExecutorService consumerExecutor;

    public BufferedMessagePublisher(MessagePublisher delegate, int capacity, ExecutorService consumerExecutor) {
        this.delegate = delegate;
        // LinkedBlockingDeque rejects a capacity below 1 with IllegalArgumentException.
        this.buffer = new LinkedBlockingDeque<>(capacity);
        this.consumerExecutor = consumerExecutor;
        // The consumer starts here and occupies one executor thread. A single consumer keeps
        // messages in publish order.
        consumerExecutor.execute(this::consume);
    }

    /**
     * The send is kept as a function so the same message can be applied to the delegate again on
     * retry. The result is the future the caller holds.
     */
    private record Pending(Function<MessagePublisher, Future<?>> send, CompletableFuture<Object> result) {}

    private Future<?> enqueue(Function<MessagePublisher, Future<?>> send) {
        final var pending = new Pending(send, new CompletableFuture<>());
        // This loops because other publishers can refill the freed slot. A dropped message has its
        // future cancelled, so anyone waiting on it gets a CancellationException.
        while (!buffer.offerLast(pending)) {
            final var dropped = buffer.pollFirst();
            if (dropped != null) {
                logger.warn("In-memory buffer is full, the oldest message is dropped.");
                dropped.result().cancel(false);
            }
        }
        // The returned future completes only when the delegate's send completes, not when the
        // message is buffered.
        return pending.result();
    }

    private void consume() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                final var pending = buffer.takeFirst();
                try {
                    // Waiting on the delegate's future keeps one message in flight at a time.
                    pending.result().complete(pending.send().apply(delegate).get());
                } catch (InterruptedException ex) {
                    // An interrupt ends the loop instead of being treated as a failed send.
                    throw ex;
                } catch (Exception ex) {
                    logger.warn("Failed to publish buffered message, will retry: {}", ex.getMessage());
                    // The message goes back to the head, not the tail, so order is kept across
                    // retries.
                    buffer.offerFirst(pending);
                    TimeUnit.MILLISECONDS.sleep(retryDelayMillis);
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Future<?> publish(SensorTaskResult taskResult) {
        return enqueue(publisher -> publisher.publish(taskResult));
    }

    @Override
    public Future<?> publish(SnmpTrapNotification notification) {
        return enqueue(publisher -> publisher.publish(notification));
    }

    @Override
    public Future<?> publish(SyslogEvent event) {
        return enqueue(publisher -> publisher.publish(event));
    }

    @Override
    public Future<?> publish(NetworkDiscoveryNotification notification) {
        return enqueue(publisher -> publisher.publish(notification));
    }

    @Override
    public Future<?> publish(AgentRegistrationRequest registrationRequest) {
        return enqueue(publisher -> publisher.publish(registrationRequest));
    }

    @Override
    public Future<?> publish(AgentRegistrationAcknowledgement registrationAck) {
        return enqueue(publisher -> publisher.publish(registrationAck));
    }

    @Override
    public Future<?> publish(Poll.ApplicationUpdate applicationUpdate) {
        return enqueue(publisher -> publisher.publish(applicationUpdate));
    }

    @Override
    public Future<?> publish(Poll.AgentTasks agentTasks) {
        return enqueue(publisher -> publisher.publish(agentTasks));
    }

    @Override
    public Future<?> publish(ServiceResponse serviceResponse) {
        return enqueue(publisher -> publisher.publish(serviceResponse));
    }

    @Override
    public void close() throws Exception {
        // The interrupt ends consume(). Messages still buffered are not sent before the delegate
        // closes.
        consumerExecutor.shutdownNow();
        delegate.close();
    }
}

package net.ixrelia.saymon.agent.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixrelia.saymon.agent.AgentHarness;
import net.ixrelia.saymon.agent.api.ServiceResponse;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationAcknowledgement;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationRequest;
import net.ixrelia.saymon.agent.backend.message.NetworkDiscoveryNotification;
import net.ixrelia.saymon.agent.backend.message.Poll;
import net.ixrelia.saymon.agent.backend.message.SensorTaskResult;
import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;
import net.ixrelia.saymon.agent.syslog.SyslogEvent;

import org.junit.jupiter.api.Test;

class BufferedMessagePublisherTest {

    @Test
    void agentPublishesThroughTheBuffer() throws Exception {
        // A nonzero in-memory capacity makes the agent wrap its publisher in the buffer, which the
        // next line checks.
        try (var agent = AgentHarness.startAgent(Map.of("agent.id", "buffered", "metrics.buffer.in-memory.capacity", "100"))) {
            assertTrue(agent.getBean(MessagePublisher.class) instanceof BufferedMessagePublisher);
            // The first task poll shows the agent is up and publishing through the buffer before
            // any task is sent to it.
            AgentHarness.await("AGENT_GET_TASKS", l -> l.contains("{\"agentId\":\"buffered\"}"), Duration.ofSeconds(30));
            AgentHarness.standIn().send("AGENT_TASKS_buffered",
                    "{\"entityId\":\"buf-ram\",\"entityType\":\"obj\",\"type\":\"ram\",\"payload\":{}}");
            // The result key is entityType "-" entityId, so "obj" and "buf-ram" give
            // "obj-buf-ram".
            AgentHarness.await("AGENT_STAT", l -> l.contains("obj-buf-ram "), Duration.ofSeconds(30));
        }
    }

    /**
     * Sends fail while the broker is away; the message stays at the head of the buffer and goes
     * out, before later ones, once a send succeeds. A full buffer drops its oldest message.
     */
    @Test
    void failedSendIsRetriedInOrderAndFullBufferDropsOldest() throws Exception {
        // The first two sends fail. "a" fails twice, is retried at the head and goes out on the
        // third try, while "b" waits behind it.
        var brokerAway = new AtomicInteger(2);
        var sent = new CopyOnWriteArrayList<String>();
        var blocked = new CountDownLatch(1);
        // A send of "block" holds the single sender thread on the latch, so later publishes pile
        // up in the buffer.
        var delegate = new RecordingPublisher(agentTasks -> {
            if (agentTasks.getAgentId().equals("block")) {
                blocked.await();
            } else if (brokerAway.getAndDecrement() > 0) {
                return CompletableFuture.failedFuture(new IllegalStateException("broker away"));
            }
            sent.add(agentTasks.getAgentId());
            return CompletableFuture.completedFuture(null);
        });
        try (var buffer = new BufferedMessagePublisher(delegate, 2, Executors.newSingleThreadExecutor())) {
            var first = buffer.publish(new Poll.AgentTasks("a"));
            var second = buffer.publish(new Poll.AgentTasks("b"));
            second.get(10, TimeUnit.SECONDS);
            // "a" is complete once "b" is, which proves the retried head went out first.
            assertTrue(first.isDone());
            assertEquals(List.of("a", "b"), sent);

            buffer.publish(new Poll.AgentTasks("block"));
            // Gives the sender thread time to take "block" and stall before more messages arrive.
            Thread.sleep(200);
            // With capacity 2 and "block" in flight, "e" meets a full buffer of "c" and "d". "c",
            // the oldest, is dropped: its future is cancelled and it never reaches the delegate.
            var dropped = buffer.publish(new Poll.AgentTasks("c"));
            buffer.publish(new Poll.AgentTasks("d"));
            var last = buffer.publish(new Poll.AgentTasks("e"));
            // Released only after all three are queued, so the drop happens before anything
            // drains.
            blocked.countDown();
            last.get(10, TimeUnit.SECONDS);
            assertTrue(dropped.isCancelled());
            assertEquals(List.of("a", "b", "block", "d", "e"), sent);
        }
    }

    /**
     * Declared to throw so the lambda can call CountDownLatch.await.
     */
    private interface Send {
        Future<?> apply(Poll.AgentTasks agentTasks) throws Exception;
    }

    /**
     * Only task polls are sent in this test.
     */
    private record RecordingPublisher(Send send) implements MessagePublisher {
        @Override
        public Future<?> publish(Poll.AgentTasks agentTasks) {
            try {
                return send.apply(agentTasks);
            } catch (Exception ex) {
                // A thrown exception is turned into a failed future, so the buffer sees it the
                // same way as a broker failure.
                return CompletableFuture.failedFuture(ex);
            }
        }

        /**
         * Any message kind other than task polls fails loudly.
         */
        public Future<?> publish(SensorTaskResult r) { throw new UnsupportedOperationException(); }
        public Future<?> publish(SnmpTrapNotification n) { throw new UnsupportedOperationException(); }
        public Future<?> publish(SyslogEvent e) { throw new UnsupportedOperationException(); }
        public Future<?> publish(NetworkDiscoveryNotification n) { throw new UnsupportedOperationException(); }
        public Future<?> publish(AgentRegistrationRequest r) { throw new UnsupportedOperationException(); }
        public Future<?> publish(AgentRegistrationAcknowledgement a) { throw new UnsupportedOperationException(); }
        public Future<?> publish(Poll.ApplicationUpdate u) { throw new UnsupportedOperationException(); }
        public Future<?> publish(ServiceResponse r) { throw new UnsupportedOperationException(); }
        public void close() {
        }
    }
}

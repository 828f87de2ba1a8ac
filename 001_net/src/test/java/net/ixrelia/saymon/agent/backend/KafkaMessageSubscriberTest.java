package net.ixrelia.saymon.agent.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.AgentHarness;

import org.junit.jupiter.api.Test;

class KafkaMessageSubscriberTest {

    /**
     * The registration case: the request is sent once subscribed, the agent stops before the reply
     * arrives, and the next subscription of the same group still reads the reply. Auto commit is
     * off, as for an agent killed before its consumer could commit on close.
     */
    @Test
    void messageSentWhileSubscriberWasDownIsReadOnResubscribe() throws Exception {
        var standIn = AgentHarness.standIn();
        try (var subscriber = new KafkaMessageSubscriber(
                Map.of("bootstrap.servers", standIn.bootstrap(), "auto.offset.reset", "latest", "enable.auto.commit", "false"),
                Executors.newCachedThreadPool())) {
            // A topic unique to this run, so other tests on the shared broker can't deliver to it.
            var topic = List.of("RESPONSE_" + System.nanoTime());
            var firstDown = new CompletableFuture<Void>();
            // The first subscription cancels itself as soon as it is subscribed, acting as the
            // agent that stops before the reply.
            subscriber.subscribe("group-" + topic, topic, Duration.ofMillis(200), subscription -> {
                subscription.cancel();
                firstDown.complete(null);
            }, message -> true, () -> true, firstDown::completeExceptionally);
            firstDown.get(30, TimeUnit.SECONDS);
            // Lets the cancelled subscription stop before the reply is sent, so only the second
            // subscription can read it.
            Thread.sleep(500);

            standIn.send(topic.get(0), "{\"agentId\":\"5\"}");

            var received = new CompletableFuture<String>();
            subscriber.subscribe("group-" + topic, topic, Duration.ofMillis(200), subscription -> {
            }, message -> received.complete(message.body()), () -> !received.isDone(), received::completeExceptionally);
            assertEquals("{\"agentId\":\"5\"}", received.get(30, TimeUnit.SECONDS));
        }
    }
}

/*
 * Defines the inbound side: a subscription to a set of topics under a group id that reports each
 * new subscription, passes each message to a predicate and reports failures to an error callback.
 */
package net.ixrelia.saymon.agent.backend;

import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.ixrelia.saymon.agent.backend.message.MessageFromServer;

public interface MessageSubscriber extends AutoCloseable {
    void subscribe(
            String groupId,
            Collection<String> topics,
            Duration pollTimeout,
            Consumer<Subscription> onSubscription,
            Predicate<MessageFromServer> onMessage,
            BooleanSupplier isRunning,
            Consumer<? super Exception> onError
    );

    /**
     * Convenience form that uses a one-second poll timeout and an isRunning supplier that always
     * returns true.
     */
    default void subscribe(
            String groupId,
            Collection<String> topics,
            Consumer<Subscription> onSubscription,
            Predicate<MessageFromServer> onMessage,
            Consumer<? super Exception> onError
    ) {
        subscribe(groupId, topics, Duration.ofSeconds(1), onSubscription, onMessage, () -> true, onError);
    }

    /**
     * Handed to onSubscription; cancel() is its only operation.
     */
    interface Subscription {
        void cancel();
    }
}

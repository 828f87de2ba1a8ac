/*
 * Consumer of server topics: listens on several topics or on one, each listen returning a future,
 * can stop listening, and fetches a topic's last message as raw text, if there is one.
 */
package net.ixrelia.saymon.agent.connection;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;

import net.ixrelia.saymon.agent.lang.InClosure;

public interface MessageConsumer {
    ListenableFuture<Void> listen(Collection<String> topics,
                                  InClosure<ServerMessage> messageHandler);

    ListenableFuture<Void> listenOne(String topic,
                                     InClosure<ServerMessage> messageHandler);

    void stopListening();

    Optional<String> fetchLastMessage(String topic);
}

/*
 * Sends any object to a named topic, with no result and no checked exceptions.
 */
package net.ixrelia.saymon.agent.connection;

public interface MessageProducer {
    void send(String topic, Object message);
}

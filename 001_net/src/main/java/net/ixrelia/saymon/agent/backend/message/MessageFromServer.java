package net.ixrelia.saymon.agent.backend.message;

/**
 * A raw message received from the backend: the topic it came on and its JSON body.
 */
public record MessageFromServer(String topic, String body) {}

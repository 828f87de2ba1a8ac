package net.ixrelia.saymon.agent.backend.message;

import java.util.Map;

/**
 * Generic form of a message from the backend.
 */
public record GenericNotification(String requestId, String type, Map<String, Object> body) {}

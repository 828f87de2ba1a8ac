/*
 * Carries a sensor task sent by the backend. The payload accessor never returns null, and toString
 * leaves the payload out, so logging a task does not print its contents.
 */
package net.ixrelia.saymon.agent.backend.message;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public record SensorTaskNotification(
        String entityId,
        String entityType,
        String type, long period,
        @Nullable Map<String, Object> payload,
        @Nullable String statOperators,
        @Nullable String requestId) {

    /**
     * Returns an unmodifiable wrapper around the stored map, or an empty map when the payload was
     * absent, so callers can iterate without a null check.
     */
    public Map<String, Object> payload() {
        return payload != null
                ? Collections.unmodifiableMap(payload)
                : Collections.emptyMap();
    }

    @Override
    public String toString() {
        return "SensorTaskNotification{" +
                "entityId='" + entityId + '\'' +
                ", entityType='" + entityType + '\'' +
                ", type='" + type + '\'' +
                ", period=" + period +
                ", statOperators=" + statOperators +
                ", requestId=" + requestId +
                '}';
    }
}

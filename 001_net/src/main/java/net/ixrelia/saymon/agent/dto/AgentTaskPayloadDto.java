/*
 * A JSON-backed task payload that can also read a field as a Duration.
 */
package net.ixrelia.saymon.agent.dto;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import net.sf.oval.constraint.exclusion.Nullable;

public class AgentTaskPayloadDto extends JsonMap {

    public AgentTaskPayloadDto(@Nullable Map<String, Object> data) {
        super(data);
    }

    public Optional<Duration> getDurationField(String name) {
        // A String is parsed as whole milliseconds and any other value is cast to Number and
        // truncated to long. So "1500" and 1500.9 both give 1.5 seconds, and an absent field gives
        // empty.
        return Optional.ofNullable(getData().get(name))
                .map(value -> value instanceof String s ? Long.parseLong(s) : ((Number) value).longValue())
                .map(Duration::ofMillis);
    }

}

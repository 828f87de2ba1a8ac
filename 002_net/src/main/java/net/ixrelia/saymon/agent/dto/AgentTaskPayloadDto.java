/*
 * Wraps a loosely typed map of task parameters and reads named entries as Guava Optionals,
 * converting values on the way. Strings are parsed into longs or booleans, and the long reader
 * feeds the integer and time-period readers while the string reader feeds the enum reader. A
 * missing key or null value gives an absent result. A value of an unexpected type fails with a
 * ClassCastException.
 */
package net.ixrelia.saymon.agent.dto;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.lang.TimePeriod;
import net.sf.oval.constraint.exclusion.Nullable;

public class AgentTaskPayloadDto {

    /**
     * Holds a copy of the constructor map, or an immutable empty map when null was passed, so
     * later changes to the caller's map are not seen here.
     */
    private final Map<String, Object> data;

    public AgentTaskPayloadDto(@Nullable Map<String, Object> data) {
        if (data != null) {
            this.data = new HashMap<>(data);
        } else {
            this.data = Collections.emptyMap();
        }
    }

    public Optional<String> getStringField(String name) {
        // The cast throws ClassCastException if the entry holds a number or any other non-string.
        return Optional.fromNullable((String) data.get(name));
    }

    public Optional<Long> getLongField(String name) {
        final Object value = data.get(name);
        if (value == null) {
            return Optional.absent();
        }
        if (value instanceof String) {
            // A string such as "1500" becomes 1500; a non-numeric string throws
            // NumberFormatException.
            return Optional.of(Long.parseLong((String) value));
        }
        // Any other value must be a Number, so an Integer 42 gives 42L; anything else throws
        // ClassCastException.
        final Number numValue = (Number) data.get(name);
        return Optional.of(numValue.longValue());
    }

    public Optional<Integer> getIntegerField(String name) {
        return getLongField(name).transform(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long input) {
                // intValue keeps only the low 32 bits, so a long outside int range wraps:
                // 4294967297L gives 1.
                return input.intValue();
            }
        });
    }

    public Optional<Boolean> getBooleanField(String name) {
        final Object value = data.get(name);
        if (value == null) {
            return Optional.absent();
        }
        if (value instanceof String) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; "yes" or "1"
            // give false.
            return Optional.of(Boolean.parseBoolean((String) value));
        }
        return Optional.of((Boolean) value);
    }

    public Optional<TimePeriod> getTimePeriodField(String name) {
        return getLongField(name).transform(new Function<Long, TimePeriod>() {
            @Override
            public TimePeriod apply(Long input) {
                // The stored number is read as milliseconds, so 60000 or "60000" means one minute.
                return TimePeriod.of(input, TimeUnit.MILLISECONDS);
            }
        });
    }

    public Optional<List<String>> getStringListField(String name) {
        // The cast is unchecked and element types are not verified, so a wrong element type fails
        // only where an element is used.
        return Optional.fromNullable((List<String>) data.get(name));
    }

    public Optional<Map<String, String>> getStringMapField(String name) {
        return Optional.fromNullable((Map<String, String>) data.get(name));
    }

    public <E extends Enum<E>> Optional<E> getEnumField(String name, final Class<E> enumClass) {
        try {
            return getStringField(name).transform(new Function<String, E>() {
                @Override
                public E apply(String input) {
                    return Enum.valueOf(enumClass, input);
                }
            });
        } catch (IllegalArgumentException e) {
            return Optional.absent();
        }
    }

    @Override
    public String toString() {
        return data.toString();
    }
}

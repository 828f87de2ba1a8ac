package net.ixrelia.saymon.agent.sensor.meta;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Value;

/**
 * Metadata of one reading field, published as {"type": ..., "changeRate": ...}; either may be
 * null (the field lacks that annotation) and is then left out.
 */
@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResultFieldMetadata {

    Type type;

    ChangeRate changeRate;

    /**
     * Unit or kind of a field's value.
     */
    public enum Type {
        /**
         * Jackson writes these constants by name, so renaming one changes the published value.
         */
        BINARY,
        BYTE_QUANTITY,
        DURATION,
        ID,
        LIST,
        PERCENTILE,
        STRING,
        TIMESTAMP
    }

    /**
     * How often a field's value changes between readings.
     */
    public enum ChangeRate {
        ALWAYS,
        NEVER,
        SOMETIMES
    }
}

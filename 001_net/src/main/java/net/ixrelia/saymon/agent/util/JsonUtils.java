/*
 * Static JSON helpers that all share one Jackson ObjectMapper. They parse strings, convert maps
 * and other objects by writing them to a JSON string and reading that string into the target
 * class, build a JSON Schema for a class, and stringify values. Checked Jackson exceptions escape
 * undeclared through @SneakyThrows.
 */
package net.ixrelia.saymon.agent.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.factories.SchemaFactoryWrapper;

import java.util.Map;

import lombok.SneakyThrows;
import net.ixrelia.saymon.agent.dto.JsonMap;

public final class JsonUtils {
    /**
     * Default mapper used until init replaces it. Every helper reads this field at call time, so
     * calls made before init use default settings.
     */
    private static ObjectMapper OM = new ObjectMapper();

    public static void init(ObjectMapper globalObjectMapper) {
        OM = globalObjectMapper;
    }

    @SneakyThrows
    public static <T> T from(String jsonString, Class<T> tClass) {
        // A null string yields null instead of reaching Jackson.
        return (jsonString == null ? null : OM.readValue(jsonString, tClass));
    }

    @SneakyThrows
    public static <T> T from(String jsonString, TypeReference<T> tRef) {

        return (jsonString == null ? null : OM.readValue(jsonString, tRef));
    }

    @SneakyThrows
    public static <T> T from(Map<String, ?> map, Class<T> tClass) {
        // The round trip through a JSON string means the conversion follows the shared mapper's
        // settings and the annotations on both types.
        return OM.readValue(
                OM.writeValueAsString(map),
                tClass
        );
    }

    @SneakyThrows
    public static <T> T from(Object value, Class<T> tClass) {
        return OM.readValue(
                OM.writeValueAsString(value),
                tClass
        );
    }

    @SneakyThrows
    public static <T> T from(JsonMap map, Class<T> tClass) {
        // Only getData() is serialised, not the JsonMap wrapper itself, and the result goes
        // through the string overload.
        return from(OM.writeValueAsString(map.getData()), tClass);
    }

    @SneakyThrows
    public static JsonSchema jsonSchema(Class<?> fromClass) {
        SchemaFactoryWrapper schemaFactoryWrapper = new SchemaFactoryWrapper();

        // Walks the type with the mapper's serialisation rules and lets the wrapper collect the
        // schema that finalSchema returns.
        OM.acceptJsonFormatVisitor(OM.constructType(fromClass), schemaFactoryWrapper);

        return schemaFactoryWrapper.finalSchema();
    }

    @SneakyThrows
    public static String stringify(Object value) {
        return OM.writeValueAsString(value);
    }

    private JsonUtils() {
        // Throwing also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

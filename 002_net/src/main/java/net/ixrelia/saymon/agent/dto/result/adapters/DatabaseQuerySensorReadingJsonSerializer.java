/*
 * Turns a database query reading into a JSON array with one object per result row, keyed by column
 * name, in the order the reading and its rows iterate. An empty reading yields an empty array [].
 * For example, a row with cells ("id", 5) and ("ok", true) becomes {"id":5,"ok":true}.
 */
package net.ixrelia.saymon.agent.dto.result.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.ixrelia.saymon.agent.dto.result.DatabaseQueryResultRow;
import net.ixrelia.saymon.agent.dto.result.DatabaseQuerySensorReading;

import org.apache.commons.lang3.tuple.Pair;

public class DatabaseQuerySensorReadingJsonSerializer implements JsonSerializer<DatabaseQuerySensorReading> {

    @Override
    public JsonElement serialize(DatabaseQuerySensorReading src, Type typeOfSrc, JsonSerializationContext context) {

        JsonArray out = new JsonArray();

        // The reading is iterated directly as rows, and each row is iterated as key/value pairs.
        for (DatabaseQueryResultRow row : src) {

            JsonObject jsonRow = new JsonObject();

            for (Pair<String, Object> cell : row) {
                final JsonElement jsonValue;

                final Object value = cell.getValue();
                // Numbers and booleans stay typed JSON primitives, a null cell value is written as
                // JSON null, and any other value is written as its toString() text.
                if (value == null) {
                    jsonValue = JsonNull.INSTANCE;
                } else if (value instanceof Number) {
                    jsonValue = new JsonPrimitive((Number) value);
                } else if (value instanceof Boolean) {
                    jsonValue = new JsonPrimitive((Boolean) value);
                } else {
                    // Any other type, such as a Date or Character, loses its type and becomes its
                    // toString() text.
                    jsonValue = new JsonPrimitive(value.toString());
                }

                // JsonObject.add replaces an existing member, so if two cells share a column name,
                // the later cell's value wins.
                jsonRow.add(cell.getKey(), jsonValue);
            }
            out.add(jsonRow);

        }
        return out;
    }
}

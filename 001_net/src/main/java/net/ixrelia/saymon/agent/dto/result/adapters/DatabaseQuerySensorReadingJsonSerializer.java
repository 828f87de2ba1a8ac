/*
 * Gson serializer that writes a query reading as a JSON array with one object per row. Each cell
 * becomes a member named by its key, and rows and cells follow the reading's iteration order.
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
    public JsonElement serialize(
            DatabaseQuerySensorReading src,
            Type typeOfSrc,
            JsonSerializationContext context) {

        JsonArray out = new JsonArray();
        for (DatabaseQueryResultRow row: src) {
            JsonObject jsonRow = new JsonObject();
            for (Pair<String, Object> cell: row) {
                final Object value = cell.getValue();
                final JsonElement jsonValue;
                // Null becomes JSON null and numbers and booleans stay typed. Every other value is
                // written as its toString text, so a date, for instance, arrives as a string.
                if (value == null) {
                    jsonValue = JsonNull.INSTANCE;
                } else if (value instanceof Number) {
                    jsonValue = new JsonPrimitive((Number)value);
                } else if (value instanceof Boolean) {
                    jsonValue = new JsonPrimitive((Boolean) value);
                } else {
                    jsonValue = new JsonPrimitive(value.toString());
                }
                // JsonObject.add replaces a member with the same name, so a repeated key keeps the
                // last cell.
                jsonRow.add(cell.getKey(), jsonValue);
            }

            out.add(jsonRow);
        }
        return out;
    }
}

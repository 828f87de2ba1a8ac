package net.ixrelia.saymon.agent.sensor.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

/**
 * Rows of a query result, published as a JSON array with one object per row.
 */
public class DatabaseQuerySensorReading implements Iterable<Map<String, Object>> {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * Reads the whole result set eagerly into memory; the caller still owns and closes the result
     * set. Cells are keyed by column label, not column name, in column order; a repeated label
     * keeps the last value. Numbers, booleans and null stay as they are, any other value becomes
     * its text.
     */
    public DatabaseQuerySensorReading(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        final int columnCount = metaData.getColumnCount();
        while (resultSet.next()) {
            Map<String, Object> row = new LinkedHashMap<>(columnCount);
            for (int i = 0; i < columnCount; i++) {
                //col index starts with 1
                Object value = resultSet.getObject(i + 1);
                row.put(metaData.getColumnLabel(i + 1),
                        value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
            }
            rows.add(row);
        }
    }

    @Override
    @NotNull
    public Iterator<Map<String, Object>> iterator() {
        return rows.iterator();
    }

    @Override
    public String toString() {
        return rows.toString();
    }

    public static class VerboseReading implements Iterable<Map<String, Object>> {
        private final List<Map<String, Object>> records;

        /**
         * Copies the delegate's rows and appends one extra row with a single "log" cell at the
         * end.
         */
        public VerboseReading(DatabaseQuerySensorReading delegate, String log) {
            records = Stream.concat(
                    StreamSupport.stream(delegate.spliterator(), false),
                    Stream.of(Map.<String, Object>of("log", log))
            ).collect(Collectors.toList());
        }

        @NotNull
        @Override
        public Iterator<Map<String, Object>> iterator() {
            return records.iterator();
        }
    }
}

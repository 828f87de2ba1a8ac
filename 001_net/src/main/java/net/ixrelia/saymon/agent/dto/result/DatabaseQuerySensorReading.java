package net.ixrelia.saymon.agent.dto.result;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

public class DatabaseQuerySensorReading implements Iterable<DatabaseQueryResultRow> {

    private final List<DatabaseQueryResultRow> rows = new ArrayList<>();

    /**
     * Reads the whole result set eagerly into memory; the caller still owns and closes the result
     * set. Cells are keyed by column label, not column name.
     */
    public DatabaseQuerySensorReading(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        final int columnCount = metaData.getColumnCount();
        while (resultSet.next()) {
            DatabaseQueryResultRow row = new DatabaseQueryResultRow(columnCount);
            for (int i = 0; i < columnCount; i++) {
                //col index starts with 1
                row.addCell(metaData.getColumnLabel(i + 1), resultSet.getObject(i + 1));
            }
            rows.add(row);
        }
    }

    @Override
    @NotNull
    public Iterator<DatabaseQueryResultRow> iterator() {
        return rows.iterator();
    }

    @Override
    public String toString() {
        return rows.toString();
    }

    public static class VerboseReading implements Iterable<DatabaseQueryResultRow> {
        private final List<DatabaseQueryResultRow> records;

        /**
         * Copies the delegate's rows and appends one extra row with a single "log" cell at the
         * end.
         */
        public VerboseReading(DatabaseQuerySensorReading delegate, String log) {
            records = Stream.concat(
                    StreamSupport.stream(delegate.spliterator(), false),
                    Stream.of(createLogRow(log))
            ).collect(Collectors.toList());
        }

        private DatabaseQueryResultRow createLogRow(String log) {
            DatabaseQueryResultRow row = new DatabaseQueryResultRow(1);
            row.addCell("log", log);
            return row;
        }

        @NotNull
        @Override
        public Iterator<DatabaseQueryResultRow> iterator() {
            return records.iterator();
        }
    }
}

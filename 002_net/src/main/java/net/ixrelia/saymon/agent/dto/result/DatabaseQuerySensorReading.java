/*
 * Reads every remaining row of a JDBC ResultSet eagerly in the constructor and keeps them as
 * DatabaseQueryResultRow objects for later iteration. The ResultSet is not closed here. An
 * SQLException while reading aborts construction.
 */
package net.ixrelia.saymon.agent.dto.result;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Container for result of a database query.
 */
public class DatabaseQuerySensorReading implements Iterable<DatabaseQueryResultRow> {
    private final List<DatabaseQueryResultRow> rows = new ArrayList<DatabaseQueryResultRow>();

    public DatabaseQuerySensorReading(ResultSet resultSet) throws SQLException {
        final ResultSetMetaData metaData = resultSet.getMetaData();
        final int columnCount = metaData.getColumnCount();
        while (resultSet.next()) {  // fill rows list
            final DatabaseQueryResultRow row = new DatabaseQueryResultRow(columnCount);
            // JDBC columns are numbered from 1, so index i maps to column i + 1; with three
            // columns, the labels and values of columns 1, 2 and 3 are read.
            for (int i = 0; i < columnCount; i++) {
                row.addCell(metaData.getColumnLabel(i + 1), resultSet.getObject(i + 1));
            }
            rows.add(row);
        }
    }

    @NotNull
    @Override
    public Iterator<DatabaseQueryResultRow> iterator() {
        return rows.iterator();
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}

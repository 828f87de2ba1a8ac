/*
 * One result row, stored as an ordered list of column-label and value pairs. addCell fills the
 * list in column order, and iteration reads it back.
 */
package net.ixrelia.saymon.agent.dto.result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class DatabaseQueryResultRow implements Iterable<Pair<String, Object>> {
    private final List<Pair<String, Object>> cells;

    /**
     * Package-private, so rows are built by DatabaseQuerySensorReading; the count only presizes
     * the list.
     */
    DatabaseQueryResultRow(int cellCount) {
        cells = new ArrayList<Pair<String, Object>>(cellCount);
    }

    @NotNull
    @Override
    public Iterator<Pair<String, Object>> iterator() {
        return cells.iterator();
    }

    public void addCell(String columnName, Object value) {
        cells.add(Pair.of(columnName, value));
    }

    @Override
    public String toString() {
        return cells.toString();
    }
}

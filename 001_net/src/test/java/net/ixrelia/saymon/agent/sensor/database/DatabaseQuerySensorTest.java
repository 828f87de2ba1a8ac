package net.ixrelia.saymon.agent.sensor.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.DriverManager;

import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorTestSupport;
import net.ixrelia.saymon.agent.util.JsonUtils;

import org.junit.jupiter.api.Test;

/** H2 in memory; the database lives as long as the first connection stays open. */
class DatabaseQuerySensorTest {

    private static final String URL = "jdbc:h2:mem:dbq;USER=mon;PASSWORD=pw";

    private static Object read(String payload) {
        return SensorTestSupport.read("{\"entityId\":\"d1\",\"entityType\":\"obj\",\"type\":\"databaseQuery\",\"payload\":"
                + payload + "}", new DatabaseQuerySensorFactory());
    }

    /**
     * Rows keyed by column label; numbers and booleans stay, null stays null, other values become
     * their text; verbose adds the log row.
     */
    @Test
    void queriesRowsAsJsonObjects() throws Exception {
        try (var db = DriverManager.getConnection(URL)) {
            db.createStatement().execute("CREATE TABLE t(id INT, name VARCHAR(9), price DECIMAL(5,2), ok BOOLEAN, d DATE, n INT);"
                    + "INSERT INTO t VALUES (1, 'a', 1.50, TRUE, DATE '2024-01-02', NULL)");
            String query = "SELECT id, name AS label, price, ok, d, n FROM t";
            assertEquals("[{\"ID\":1,\"LABEL\":\"a\",\"PRICE\":1.50,\"OK\":true,\"D\":\"2024-01-02\",\"N\":null},"
                            + "{\"log\":\"jdbc:h2:mem:dbq\\nuser\\tmon\\n" + query + "\\n\"}]",
                    JsonUtils.stringify(read("{\"jdbcUrl\":\"jdbc:h2:mem:dbq\",\"jdbcUser\":\"mon\",\"jdbcPassword\":\"pw\",\"databaseQuery\":\""
                            + query + "\",\"verbose\":1}")));
            String legacy = "{\"databaseServerUrl\":\"jdbc:h2:mem:dbq\",\"jdbcProperties\":\"{\\\"user\\\":\\\"mon\\\",\\\"password\\\":\\\"pw\\\"}\","
                    + "\"databaseQuery\":\"SELECT COUNT(*) AS c FROM t%s\"}";
            assertEquals("[{\"C\":1}]", JsonUtils.stringify(read(legacy.formatted(""))));
            assertThrows(SensorException.class, () -> read(legacy.formatted(" WHERE x = 1")));
        }
    }
}

/*
 * Runs one configured SQL query against a JDBC URL each time getReadings is called, and wraps the
 * returned rows in a DatabaseQuerySensorReading; any SQLException becomes a SensorException. Each
 * call opens its own connection, statement and result set and closes them before it returns, so
 * nothing is held between readings.
 */
package net.ixrelia.saymon.agent.sensor.database;

import com.google.common.base.MoreObjects;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.ixrelia.saymon.agent.dto.result.DatabaseQuerySensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatabaseQuerySensor implements Sensor {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseQuerySensor.class);

    private final String serverUrl;
    private final String query;
    private final int loginTimeout;

    DatabaseQuerySensor(@NotNull String serverUrl, int loginTimeout, @NotNull String query) {
        // A null or blank URL or query fails here with an exception from Validate, so a bad sensor
        // is rejected when it is built rather than at its first reading.
        this.serverUrl = Validate.notBlank(serverUrl, "serverUrl could not be blank");
        this.loginTimeout = loginTimeout;
        this.query = Validate.notBlank(query, "query could not be blank");
    }

    @Override
    @NotNull
    public DatabaseQuerySensorReading getReadings() throws SensorException {
        // DriverManager keeps one login timeout, in seconds, for the whole JVM, so this value also
        // applies to other connections opened through DriverManager.
        DriverManager.setLoginTimeout(loginTimeout);
        logger.info("Execute query:\n\t{}\n\ton database: {}\n\twith timeout: {}",
                query, serverUrl, loginTimeout);
        try (final Connection dbConnection = DriverManager.getConnection(serverUrl);
             final Statement statement = dbConnection.createStatement();
             final ResultSet resultSet = statement.executeQuery(query)) {

            // The reading is built inside the try block because try-with-resources closes the
            // result set, then the statement, then the connection as soon as the block exits.
            final DatabaseQuerySensorReading result = new DatabaseQuerySensorReading(resultSet);
            logger.info("Database query result: {}", result);
            return result;

        } catch (SQLException ex) {
            throw new SensorException(ex);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("serverUrl", serverUrl)
                .add("query", query)
                .add("loginTimeout", loginTimeout)
                .toString();
    }
}

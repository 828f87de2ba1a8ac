/*
 * Runs one SQL query per getReadings call. It opens a JDBC connection with the request's URL and
 * properties, prepares the query, applies the timeout and wraps the result set in a
 * DatabaseQuerySensorReading. When verbose is above zero, that reading is wrapped again with a
 * text block naming the URL, user and query. Connection, statement and result set are closed by
 * try-with-resources, and any SQLException surfaces as a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatabaseQuerySensor implements Sensor
{
   private static final Logger logger = LoggerFactory.getLogger(DatabaseQuerySensor.class);

   private final DatabaseQueryRequest payload;

   /**
    * Rejects a null or blank URL or query at construction, before any connection is attempted.
    */
   DatabaseQuerySensor(DatabaseQueryRequest payload) {
      this.payload = payload;
      Validate.notBlank(payload.getJdbcUrl(), "jdbcUrl could not be blank");
      Validate.notBlank(payload.getDatabaseQuery(), "query could not be blank");
   }

   @Override
   @NotNull
   public Iterable<Map<String, Object>> getReadings() throws SensorException
   {
      // The login timeout is a static DriverManager setting, so it affects every later
      // getConnection in the process, not only this one.
      DriverManager.setLoginTimeout(Constants.Sensor.DATABASE_QUERY_LOGIN_TIMEOUT);

      logger.debug("Execute query:\n\t{}\n\ton database: {}\n\twith timeout: {}",
              payload.getDatabaseQuery(), payload.getJdbcUrl(),
              payload.getTimeout());
      try (
           Connection dbConnection = DriverManager.getConnection(payload.getJdbcUrl(), payload.getProps());
           PreparedStatement statement = dbConnection.prepareStatement(payload.getDatabaseQuery())
      ) {
         // Seconds, per the JDBC contract. The request has already turned a zero or negative value
         // into 60.
         statement.setQueryTimeout(payload.getTimeout());

         try (
            ResultSet resultSet = statement.executeQuery()) {
            // Built while the result set is still open, because the set is closed as soon as this
            // block exits.
            DatabaseQuerySensorReading result = new DatabaseQuerySensorReading(resultSet);
            logger.debug("Database query result: {}", result);

            if (payload.getVerbose() > 0) {
               return createVerboseReading(result);
            } else {
               return result;
            }
         }
      } catch (SQLException ex) {
         throw new SensorException(ex);
      }
   }

   /**
    * Builds three newline-ended lines: the URL, then "user" and a tab and the user from props
    * (null if none was set), then the query text.
    */
   private Iterable<Map<String, Object>> createVerboseReading(DatabaseQuerySensorReading result) {
      StringBuilder log = new StringBuilder();
      log.append(payload.getJdbcUrl()).append('\n');
      log.append("user").append('\t').append(payload.getProps().get("user")).append('\n');
      log.append(payload.getDatabaseQuery()).append('\n');
      return new DatabaseQuerySensorReading.VerboseReading(result, log.toString());
   }

   @Override
   public String toString() {
      return "DatabaseQuerySensor{" +
              "jdbcUrl=" + payload.getJdbcUrl() +
              ", query=" + payload.getDatabaseQuery() +
              '}';
   }
}

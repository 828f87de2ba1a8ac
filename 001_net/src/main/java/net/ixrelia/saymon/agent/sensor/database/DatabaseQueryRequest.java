/*
 * Turns a database-query sensor DTO into a request that holds the JDBC URL, the SQL text, a query
 * timeout, a verbosity level and a Properties set for the driver connection. The constructor first
 * resolves the URL and sets the timeout default. It then merges driver properties from a map or a
 * JSON string, and only after that adds user and password entries, so those two replace any
 * same-named keys. Equality and hashing cover all five fields, including the properties.
 */
package net.ixrelia.saymon.agent.sensor.database;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.util.JsonUtils;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

public class DatabaseQueryRequest implements SensorRequest
{
   @NotNull
   @NotBlank
   private final String databaseQuery;

   @NotNull
   @NotBlank
   private final String jdbcUrl;

   private final int timeout;
   /**
    * Driver connection properties, filled only in the constructor and later handed to
    * DriverManager.getConnection by the sensor.
    */
   private final Properties props = new Properties();

   /**
    * A value above zero makes DatabaseQuerySensor wrap its result together with a text block
    * naming the URL, user and query.
    */
   private final int verbose;

   public DatabaseQueryRequest(SensorDto.DatabaseQueryRequest dto)
   {
      // jdbcUrl wins when both URLs are set. databaseServerUrl is used only when jdbcUrl is null,
      // and construction fails when both are null.
      if (dto.jdbcUrl() != null) {
         jdbcUrl = dto.jdbcUrl();
      } else {
         if (dto.databaseServerUrl() != null) {
            // fall back to the legacy property
            jdbcUrl = dto.databaseServerUrl();
         } else {
            throw new IllegalArgumentException("Database URLs (legacy 'databaseServerUrl' AND 'jdbcUrl') are empty");
         }
      }
      databaseQuery = dto.databaseQuery();
      // Zero or negative falls back to 60, so 0 gives 60 and 15 stays 15. The sensor hands this
      // value to setQueryTimeout, which JDBC reads as seconds.
      timeout = dto.timeout() > 0 ? dto.timeout() : 60;

      Object jdbcProperties = dto.jdbcProperties();
      // A map is copied entry by entry and a string is first parsed as JSON into a map. Any other
      // type, including null, leaves props empty at this point.
      if (jdbcProperties instanceof Map<?, ?> propertiesMap) {
         props.putAll(propertiesMap);

      } else if (jdbcProperties instanceof String propertiesString) {
         props.putAll(JsonUtils.from(propertiesString, Map.class));
      }


      // Runs after the merge above, so it replaces any "user" key given there. A non-empty domain
      // is appended: username "svc" with domain "corp" gives "svc@corp".
      Optional.ofNullable(dto.jdbcUser()).ifPresent(jdbcUser -> {
         Authentication.Credentials creds = Authentication.Credentials.of(jdbcUser);
         String user = creds.username();
         if (creds.domain() != null && creds.domain().isEmpty() == false) {
            user = user.concat("@").concat(creds.domain());
         }
         props.put("user", user);
      });

      // Also runs after the merge, so it replaces any "password" key from the merged properties.
      Optional.ofNullable(dto.jdbcPassword()).ifPresent(password -> {
         props.put("password", password);
      });

      verbose = dto.verbose();
   }

   @Override
   public boolean equals(Object object) {
      if (this == object) return true;
      if (object == null || getClass() != object.getClass()) return false;
      DatabaseQueryRequest that = (DatabaseQueryRequest) object;
      return timeout == that.timeout && verbose == that.verbose
              && Objects.equals(databaseQuery, that.databaseQuery)
              && Objects.equals(jdbcUrl, that.jdbcUrl)
              && Objects.equals(props, that.props);
   }

   @Override
   public int hashCode() {
      return Objects.hash(databaseQuery, jdbcUrl, timeout, props, verbose);
   }

   public String getDatabaseQuery() {
      return databaseQuery;
   }

   public String getJdbcUrl() {
      return jdbcUrl;
   }

   public int getTimeout() {
      return timeout;
   }

   /**
    * Returns the live Properties object, not a copy, so a caller that changes it also changes this
    * request's equality and hash code.
    */
   public Properties getProps() {
      return props;
   }

   public int getVerbose() {
      return verbose;
   }

   /**
    * Leaves out the query and the properties, so the user and password held in props do not appear
    * in this text.
    */
   public String toString() {
      return "DatabaseQueryRequest(jdbcUrl=" + this.getJdbcUrl() + ", timeout=" + this.getTimeout() + ", verbose=" + this.getVerbose() + ")";
   }
}

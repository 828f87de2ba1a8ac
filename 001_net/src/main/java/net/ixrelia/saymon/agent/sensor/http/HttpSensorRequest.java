/*
 * Turns a sensor DTO into an immutable HTTP request description and fills in defaults while it
 * does so. Absent headers, timeout and authentication become an empty map, a default duration and
 * an empty authentication. The comma-separated TLS protocol list becomes a collection. Lombok's
 * @Data supplies the getters, equals, hashCode and toString. The OVal annotations declare the
 * field constraints that an OVal validator checks.
 */
package net.ixrelia.saymon.agent.sensor.http;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

@Data
public class HttpSensorRequest implements SensorRequest {

  @NotNull
  @NotBlank
  private final String httpRequestUrl;

  @NotNull
  @MemberOf(value = {"GET", "HEAD", "DELETE", "POST", "PUT", "PATCH"})
  private final String httpRequestMethod;

  @NotNull
  private final Map<String, String> httpRequestHeaders;

  private final String httpRequestBody;

  private final Boolean includeResponseBody;

  private final ForceParse forceParse;

  @NotNull
  @Positive
  private final Duration timeout;

  @NotNull
  private final Authentication auth;

  private final boolean proxyEnabled;

  @NotBlank
  private final String proxyUrl;

  private final Authentication proxyAuth;

  private final boolean sslAllowUntrusted;

  private final Collection<String> sslSupportedProtocols;

  public HttpSensorRequest(SensorDto.HttpSensorRequest dto) {
    this.httpRequestUrl = dto.httpRequestUrl();
    this.httpRequestMethod = dto.httpRequestMethod();
    // Null headers become an empty map, and either map is wrapped read-only, so the field is never
    // null and callers cannot change it.
    this.httpRequestHeaders = Collections.unmodifiableMap(
        Optional.ofNullable(dto.httpRequestHeaders()).orElse(Collections.emptyMap()));
    this.httpRequestBody = dto.httpRequestBody();
    this.includeResponseBody = dto.includeResponseBody();

    boolean convertXmlToJson = dto.convertXmlToJson();
    // An explicit forceParse value wins and must match a constant name exactly, because
    // Enum.valueOf throws IllegalArgumentException for "xml" or "Auto". Without one,
    // convertXmlToJson true selects XML and anything else selects AUTO.
    if (dto.forceParse() != null) {
      this.forceParse = Enum.valueOf(ForceParse.class, dto.forceParse());
    } else {
      if (convertXmlToJson) {
        this.forceParse = ForceParse.XML;
      } else {
        this.forceParse = ForceParse.AUTO;
      }
    }

    // The DTO gives whole seconds, so 15 becomes PT15S; null falls back to the shared default
    // timeout.
    this.timeout = Optional.ofNullable(dto.timeout()).map(Duration::ofSeconds).orElse(Constants.Sensor.DEFAULT_TIMEOUT);
    // The identity, secret and workstation are read only when an auth type is present; otherwise
    // the empty authentication is used, so auth is never null.
    this.auth = Optional.ofNullable(dto.httpAuth()).map(httpAuth -> {
      String identity = dto.httpAuthIdentity();
      String secret = dto.httpAuthSecret();
      String workstation = dto.httpAuthWorkstation();
      return new Authentication(httpAuth, identity, secret, workstation);
    }).orElse(Authentication.empty());
    // A missing flag defaults to true.
    this.sslAllowUntrusted = Optional.ofNullable(dto.sslAllowUntrusted()).orElse(true);

    this.proxyEnabled = dto.proxyEnabled();
    this.proxyUrl = dto.proxyUrl();
    // Same pattern as auth but with the proxy fields, so proxyAuth is also never null.
    this.proxyAuth = Optional.ofNullable(dto.proxyAuth()).map(httpAuth -> {
      String identity = dto.proxyAuthIdentity();
      String secret = dto.proxyAuthSecret();
      String workstation = dto.proxyWorkstation();
      return new Authentication(httpAuth, identity, secret, workstation);
    }).orElse(Authentication.empty());

    // Splits on commas, trims and drops blanks, so " TLSv1.2, ,TLSv1.3" gives [TLSv1.2, TLSv1.3];
    // null gives an empty list.
    this.sslSupportedProtocols = Optional.ofNullable(dto.sslSupportedProtocols())
        .map(s -> s.split(","))
        .map(a -> Stream.of(a).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList()))
        .orElse(Collections.emptyList());
  }

  /**
   * Parsing mode, chosen in the constructor from forceParse or convertXmlToJson.
   */
  public enum ForceParse {
    AUTO,
    XML,
    JSON
  }

}

/*
 * Holds the parameters of a script run over WinRM and builds them from the sensor DTO, requiring a
 * URL and filling in the default timeout and auth.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.RequiredPropertyException;
import net.sf.oval.constraint.NotEmpty;
import net.sf.oval.constraint.NotNull;

public record WinRMRequest(
    @NotNull
    URI url,
    boolean sslAllowUntrusted,
    boolean forceNativeCommand,
    @NotNull
    @NotEmpty
    String script,
    String executableName,
    long timeout,
    @NotNull
    Authentication auth) implements ExecRequest {

    /**
     * The URL string is parsed with URI.create, and a timeout of zero or less is replaced by the
     * default in seconds. When an auth type is given, it is combined with the identity, secret and
     * workstation fields; otherwise auth is empty.
     */
    public WinRMRequest(SensorDto.WinRMRequest dto) {
        this(
            Optional.ofNullable(dto.url()).map(URI::create).orElseThrow(RequiredPropertyException.of("URL required")),
            dto.sslAllowUntrusted(),
            dto.forceNativeCommand(),
            dto.script(),
            dto.executableName(),
            dto.timeout() > 0 ? dto.timeout() : Constants.Sensor.DEFAULT_TIMEOUT.toSeconds(),
            Optional.ofNullable(dto.auth()).map(auth -> {
                final var identity = dto.authIdentity();
                final var secret = dto.authSecret();
                final var workstation = dto.authWorkstation();
                return new Authentication(auth, identity, secret, workstation);
            }).orElse(Authentication.empty())
        );
    }

    /**
     * WinRM requests have no interpreter, arguments or environment. This accessor always throws,
     * while the next two return empty collections.
     */
    @Override
    public String scriptInterpreter() {
        throw new IllegalArgumentException("Not implemented for scriptInterpreter");
    }

    @Override
    public List<String> arguments() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, String> env() {
        return Collections.emptyMap();
    }

    @NotNull
    public URI url() {
        return url;
    }

    @Override
    @NotNull
    @NotEmpty
    public String script() {
        return script;
    }

    @NotNull
    public Authentication auth() {
        return auth;
    }
}

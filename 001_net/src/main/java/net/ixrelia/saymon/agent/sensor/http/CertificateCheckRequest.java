/*
 * Turns a certificate-check DTO into an immutable sensor request. The URL is required, the
 * comma-separated SSL protocol setting becomes a trimmed list, and the proxy credential fields are
 * bundled into one Authentication object. Lombok's @Data supplies the accessors, equals, hashCode
 * and toString over the final fields.
 */
package net.ixrelia.saymon.agent.sensor.http;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorRequest;

@Data
public class CertificateCheckRequest implements SensorRequest {
    @Nonnull
    private final String endpoint;
    private final boolean proxyEnabled;
    private final String proxyUrl;
    private final Authentication proxyAuth;
    private final Collection<String> sslSupportedProtocols;

    public CertificateCheckRequest(SensorDto.CertificateCheckRequest dto) {
        // A null URL fails here with NullPointerException, so no request is built without an
        // endpoint.
        this.endpoint = Objects.requireNonNull(dto.url());
        // Example: " TLSv1.2, ,TLSv1.3" becomes [TLSv1.2, TLSv1.3]. Blank entries are dropped, and
        // a null setting yields an empty list rather than null.
        this.sslSupportedProtocols = Optional.ofNullable(dto.sslSupportedProtocols())
                .map(s -> s.split(","))
                .map(a -> Stream.of(a)
                                .map(String::trim)
                                .filter(s -> !s.isEmpty())
                                .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        this.proxyEnabled = dto.proxyEnabled();
        this.proxyUrl = dto.proxyUrl();
        // Identity, secret and workstation are read only when a proxy auth type is set; otherwise
        // Authentication.empty() is used.
        this.proxyAuth = Optional.ofNullable(dto.proxyAuth())
                .map(httpAuth -> {
                    var identity = dto.proxyAuthIdentity();
                    var secret = dto.proxyAuthSecret();
                    var workstation = dto.proxyWorkstation();
                    return new Authentication(httpAuth, identity, secret, workstation);
                })
                .orElse(Authentication.empty());
    }
}

package net.ixrelia.saymon.agent.sensor.binary;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.validation.NetworkPort;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

/**
 * Request to send hex data (e.g. "0A:1B") over TCP or UDP and parse the reply with parseParams,
 * a JSON list of FieldDescription branches. The timeout arrives in milliseconds; a UDP reply is
 * awaited on responsePort (0: any free port).
 */
public class BinaryProtocolRequest implements SensorRequest {

    /**
     * These constraints are checked by the validator, not by the constructor, which accepts any
     * values. TCP and UDP match in any letter case.
     */
    @NotNull
    @MemberOf(value = {"TCP", "UDP"}, ignoreCase = true)
    private final String transport;

    @NotNull
    @NotBlank
    private final String host;

    @NotNull
    @NetworkPort
    private final Integer port;

    @NotNull
    private final String data;

    @NotNull
    @Positive
    private final Duration timeout;

    private final String parseParams;

    /**
     * No port-range constraint applies here, unlike port.
     */
    private final int responsePort;

    public BinaryProtocolRequest(SensorDto.BinaryProtocolRequest dto) {
        this.transport = dto.transport();
        this.host = dto.host();
        this.port = dto.port();
        this.data = dto.data();
        // A missing timeout falls back to the default. For example, 1500 becomes PT1.5S. A value
        // of 0 or below fails @Positive at validation.
        this.timeout = Optional.ofNullable(dto.timeout()).map(Duration::ofMillis).orElse(Constants.Sensor.DEFAULT_TIMEOUT);
        this.parseParams = dto.parseParams();
        this.responsePort = dto.responsePort();
    }

    public String getTransport() {
        return transport;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getData() {
        return data;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public String getParseParams() {
        return parseParams;
    }

    public int getResponsePort() {
        return responsePort;
    }

    /**
     * Transport is compared case-sensitively, so "tcp" and "TCP" requests are unequal even though
     * both pass validation.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BinaryProtocolRequest that = (BinaryProtocolRequest) o;
        return responsePort == that.responsePort && Objects.equals(transport, that.transport)
                && Objects.equals(host, that.host) && Objects.equals(port, that.port)
                && Objects.equals(data, that.data) && Objects.equals(timeout, that.timeout)
                && Objects.equals(parseParams, that.parseParams);
    }

    @Override
    public int hashCode() {
        return Objects.hash(transport, host, port, data, timeout, parseParams, responsePort);
    }

    @Override
    public String toString() {
        return "BinaryProtocolRequest{" +
                "transport='" + transport + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", data='" + data + '\'' +
                ", timeout=" + timeout +
                ", parseParams='" + parseParams + '\'' +
                ", responsePort=" + responsePort +
                '}';
    }
}

package net.ixrelia.saymon.agent.sensor.network.local.port;

import java.util.Objects;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.validation.NetworkPort;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotNull;

/**
 * Request to check a local TCP or UDP port.
 */
public class LocalNetworkPortRequest implements SensorRequest {

    /**
     * The constructor keeps the protocol exactly as sent, so validation sees the DTO's own
     * spelling.
     */
    @NotNull
    @MemberOf({"TCP", "UDP"})
    private final String protocol;

    /**
     * The field is an Integer so that a missing port stays null for NotNull to catch, instead of
     * becoming 0.
     */
    @NotNull
    @NetworkPort
    private final Integer port;

    public LocalNetworkPortRequest(SensorDto.LocalNetworkPortRequest dto) {
        this.protocol = dto.protocol();
        this.port = dto.port();
    }

    public String getProtocol() {
        return protocol;
    }

    public Integer getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalNetworkPortRequest that = (LocalNetworkPortRequest) o;
        // Objects.equals compares the Integer values, so a port such as 8080 matches across two
        // boxed instances where == could fail.
        return Objects.equals(protocol, that.protocol) && Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, port);
    }

    @Override
    public String toString() {
        return "LocalNetworkPortRequest{" +
                "protocol='" + protocol + '\'' +
                ", port=" + port +
                '}';
    }
}

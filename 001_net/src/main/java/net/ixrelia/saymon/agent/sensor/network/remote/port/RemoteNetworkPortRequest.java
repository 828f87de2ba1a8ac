/*
 * Holds a request to probe a remote host port, built from a sensor DTO. The constructor copies
 * protocol, host and port as given, turns an optional millisecond timeout into a Duration with a
 * default, and encodes optional text into bytes. The field annotations declare constraints that a
 * validator checks, not this class. Equality and hashing cover all five fields, with the byte
 * array compared by content.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import java.time.Duration;
import java.util.Arrays;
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

import org.jetbrains.annotations.Nullable;

public class RemoteNetworkPortRequest implements SensorRequest {

    @NotNull
    @MemberOf({"TCP", "UDP"})
    private final String protocol;

    @NotNull
    @NotBlank
    private final String remoteHost;

    @NotNull
    @NetworkPort
    private final Integer remotePort;

    @NotNull
    @Positive
    private final Duration timeout;

    private final byte[] testData;


    public RemoteNetworkPortRequest(SensorDto.RemoteNetworkPortRequest dto) {
        this.protocol = dto.protocol();
        this.remoteHost = dto.host();
        this.remotePort = dto.port();
        // A null timeout falls back to the shared sensor default; otherwise the value is read as
        // milliseconds, so 2500 becomes a 2.5-second Duration.
        this.timeout = Optional.ofNullable(dto.timeout()).map(Duration::ofMillis).orElse(Constants.Sensor.DEFAULT_TIMEOUT);
        // Text is encoded with the platform default charset; null text leaves testData null, which
        // the sensors treat as no payload given.
        this.testData = Optional.ofNullable(dto.textData()).map(String::getBytes).orElse(null);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public Duration getTimeout() {
        return timeout;
    }

    @Nullable
    public byte[] getTestData() {
        // Returns a copy so callers cannot change the stored bytes; null passes through as null.
        return testData != null ? Arrays.copyOf(testData, testData.length) : null;
    }


    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        RemoteNetworkPortRequest that = (RemoteNetworkPortRequest) object;
        // Arrays.equals compares byte contents rather than references, so two requests carrying
        // the same text are equal.
        return Objects.equals(protocol, that.protocol) && Objects.equals(remoteHost, that.remoteHost) && Objects.equals(remotePort, that.remotePort) && Objects.equals(timeout, that.timeout) && Arrays.equals(testData, that.testData);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(protocol, remoteHost, remotePort, timeout);
        // Folds in the array's content hash the same way Objects.hash combines fields, keeping
        // hashCode consistent with equals.
        result = 31 * result + Arrays.hashCode(testData);
        return result;
    }

    @Override
    public String toString() {
        // The test data is left out of the string form.
        return "RemoteNetworkPortRequest{" +
                "protocol='" + protocol + '\'' +
                ", remoteHost='" + remoteHost + '\'' +
                ", remotePort=" + remotePort +
                ", timeout=" + timeout +
                '}';
    }
}

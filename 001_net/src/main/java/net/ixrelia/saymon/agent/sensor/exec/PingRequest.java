/*
 * Request for a ping sensor: the target host, an optional source interface, a packet count and an
 * overall timeout, filled from the DTO with defaults for the last two. The annotations require a
 * non-null, non-blank host, a positive count and a non-null, positive timeout. Equality, hashing
 * and the text form cover all four fields.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.time.Duration;
import java.util.Optional;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

public class PingRequest implements SensorRequest {
    @NotNull
    @NotBlank
    private final String host;
    private final String srcInterface;
    @Positive
    private final int packetsCount;
    @NotNull
    @Positive
    private final Duration timeout;

    public PingRequest(SensorDto.PingRequest dto) {
        host = dto.host();
        srcInterface = dto.srcInterface();
        // A null count takes PING_DEFAULT_PACKETS_COUNT. An explicit zero or negative value is
        // kept as given and left to the @Positive check.
        packetsCount = Optional.ofNullable(dto.packetsCount()).orElse(Constants.Sensor.PING_DEFAULT_PACKETS_COUNT);
        // The DTO timeout counts milliseconds, unlike ExecLocalRequest's seconds, so 2500 becomes
        // a 2.5-second Duration. A null timeout takes DEFAULT_TIMEOUT.
        timeout = Optional.ofNullable(dto.timeout()).map(Duration::ofMillis)
                .orElse(Constants.Sensor.DEFAULT_TIMEOUT);
    }

    public String getHost() {
        return this.host;
    }

    public String getSrcInterface() {
        return this.srcInterface;
    }

    public int getPacketsCount() {
        return this.packetsCount;
    }

    public Duration getTimeout() {
        return this.timeout;
    }

    /**
     * Compares every field null-safely. canEqual lets a subclass refuse equality with a plain
     * PingRequest, which keeps the relation symmetric.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PingRequest)) return false;
        final PingRequest other = (PingRequest) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getPacketsCount() != other.getPacketsCount()) return false;
        final Object this$host = this.getHost();
        final Object other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return false;
        final Object this$srcInterface = this.getSrcInterface();
        final Object other$srcInterface = other.getSrcInterface();
        if (this$srcInterface == null ? other$srcInterface != null : !this$srcInterface.equals(other$srcInterface))
            return false;
        final Object this$timeout = this.getTimeout();
        final Object other$timeout = other.getTimeout();
        if (this$timeout == null ? other$timeout != null : !this$timeout.equals(other$timeout)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PingRequest;
    }

    /**
     * Starts at 1 and folds in each field with prime 59, using 43 for a null field. With
     * packetsCount 4, the first step gives 1*59+4 = 63. The fields match those in equals, so equal
     * requests hash alike.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getPacketsCount();
        final Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        final Object $srcInterface = this.getSrcInterface();
        result = result * PRIME + ($srcInterface == null ? 43 : $srcInterface.hashCode());
        final Object $timeout = this.getTimeout();
        result = result * PRIME + ($timeout == null ? 43 : $timeout.hashCode());
        return result;
    }

    public String toString() {
        return "PingRequest(host=" + this.getHost() + ", srcInterface=" + this.getSrcInterface() + ", packetsCount=" + this.getPacketsCount() + ", timeout=" + this.getTimeout() + ")";
    }
}

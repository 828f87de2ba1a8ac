package net.ixrelia.saymon.agent.os.command;

import static net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata.ChangeRate.ALWAYS;
import static net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata.ChangeRate.SOMETIMES;
import static net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata.Type.PERCENTILE;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.Type;

/**
 * Result of the "ping" command, e.g.:
 * <pre>
 * 5 packets transmitted, 5 received, 0% packet loss, time 5009ms
 * rtt min/avg/max/mdev = 151.911/184.993/392.593/87.405 ms</pre>
 * <pre>
 * --- 8.8.8.8 ping statistics ---
 * 1 packets transmitted, 1 received, 0% packet loss, time 0ms
 * rtt min/avg/max/mdev = 1.038/1.038/1.038/0.000 ms</pre>
 * <p>
 * In the full iputils ping, errors are (you may need to decode):
 * <ul>
 * <li>! - reply ok,</li>
 * <li>E - Not allowed to ping broadcast,</li>
 * <li>T - Packet time exceeded,</li>
 * <li>U - Unreachable,</li>
 * <li>N - No answer yet,</li>
 * <li>C - Packet corruption.</li>
 * </ul>
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class PingCommandResult implements BaseSensorReading {

    /**
     * Counts and exitCode are primitives and default to 0 when the output cannot be parsed.
     */
    @ChangeRate(SOMETIMES)
    private int packetsTransmitted;
    @ChangeRate(SOMETIMES)
    private int packetsReceived;
    @Type(PERCENTILE)
    @ChangeRate(SOMETIMES)
    private float packetLossPercentile;
    @ChangeRate(SOMETIMES)
    private int numberOfErrors;
    @ChangeRate(SOMETIMES)
    private int numberOfDuplicates;

    /**
     * Round-trip times are boxed so they can be null when no reply arrives.
     */
    @ChangeRate(ALWAYS)
    private Double roundTripMinimal;
    @ChangeRate(ALWAYS)
    private Double roundTripAverage;
    @ChangeRate(ALWAYS)
    private Double roundTripMaximum;

    @ChangeRate(SOMETIMES)
    private int exitCode;
    /**
     * Holds a failure description; it may be null when the run succeeds.
     */
    private String error;
}

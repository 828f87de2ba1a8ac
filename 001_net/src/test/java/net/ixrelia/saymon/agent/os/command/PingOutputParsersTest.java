package net.ixrelia.saymon.agent.os.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Outputs as iputils ping and Windows ping print them. */
class PingOutputParsersTest {

    private final UnixPingCommandOutputParser unix = new UnixPingCommandOutputParser();
    private final WindowsPingCommandOutputParser windows = new WindowsPingCommandOutputParser();

    @Test
    void unixStatisticsAndRoundTrips() throws Exception {
        // "+1 duplicates" feeds the duplicate count. The rtt line is read as min/avg/max/mdev.
        var r = unix.parse("PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.041 ms\n\n"
                + "--- 127.0.0.1 ping statistics ---\n4 packets transmitted, 3 received, +1 duplicates, 25% packet loss, time 3004ms\n"
                + "rtt min/avg/max/mdev = 0.041/0.052/0.066/0.010 ms\n");
        assertEquals(4, r.getPacketsTransmitted());
        assertEquals(3, r.getPacketsReceived());
        assertEquals(1, r.getNumberOfDuplicates());
        // Loss is a percentage, 25, not a fraction 0.25.
        assertEquals(25f, r.getPacketLossPercentile());
        assertEquals(0.041, r.getRoundTripMinimal());
        assertEquals(0.052, r.getRoundTripAverage());
        assertEquals(0.066, r.getRoundTripMaximum());
        assertNull(r.getError());
    }

    /** Every packet an error: the reason comes from the "From ..." lines. */
    @Test
    void unixErrorsAndUnexpectedOutput() throws Exception {
        var r = unix.parse("PING 10.0.0.9 (10.0.0.9) 56(84) bytes of data.\nFrom 10.0.0.5 icmp_seq=1 Destination Host Unreachable\n"
                + "From 10.0.0.5 icmp_seq=2 Destination Host Unreachable\n\n--- 10.0.0.9 ping statistics ---\n"
                + "2 packets transmitted, 0 received, +2 errors, 100% packet loss, time 1012ms\npipe 2\n");
        assertEquals(2, r.getNumberOfErrors());
        assertEquals(100f, r.getPacketLossPercentile());
        // The reason is the text of the "From" lines, without sender and icmp_seq.
        assertEquals("Destination Host Unreachable", r.getError());
        // With no rtt line, round trips stay null rather than zero.
        assertNull(r.getRoundTripAverage());
        // Output with no statistics block throws instead of giving an empty result.
        assertThrows(CommandParseException.class, () -> unix.parse("ping: unknown host: x\n"));
    }

    /** Windows prints minimum, maximum, average; an error line wins over statistics. */
    @Test
    void windowsStatisticsAndErrors() throws Exception {
        var r = windows.parse("\r\nPinging 127.0.0.1 with 32 bytes of data:\r\nReply from 127.0.0.1: bytes=32 time=3ms TTL=128\r\n\r\n"
                + "Ping statistics for 127.0.0.1:\r\n    Packets: Sent = 4, Received = 3, Lost = 1 (25% loss),\r\n"
                + "Approximate round trip times in milli-seconds:\r\n    Minimum = 1ms, Maximum = 3ms, Average = 2ms\r\n");
        assertEquals(4, r.getPacketsTransmitted());
        assertEquals(3, r.getPacketsReceived());
        assertEquals(25f, r.getPacketLossPercentile());
        assertEquals(1.0, r.getRoundTripMinimal());
        assertEquals(2.0, r.getRoundTripAverage());
        assertEquals(3.0, r.getRoundTripMaximum());
        // The reply line's reason wins even though the statistics report 0% loss, and its trailing
        // period is dropped.
        assertEquals("Destination host unreachable", windows.parse("\r\nPinging 10.0.0.9 with 32 bytes of data:\r\n"
                + "Reply from 10.0.0.5: Destination host unreachable.\r\n\r\nPing statistics for 10.0.0.9:\r\n"
                + "    Packets: Sent = 1, Received = 1, Lost = 0 (0% loss),\r\n").getError());
        // An unknown-host message has no statistics and throws.
        assertThrows(CommandParseException.class, () -> windows.parse("Ping request could not find host x.\r\n"));
    }
}

package net.ixrelia.saymon.agent.sensor.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.Test;

/** The OS ping (iputils on Linux) against 127.0.0.1 only. */
class PingSensorTest {

    private static String ping(String payload) {
        return "{\"entityId\":\"p1\",\"entityType\":\"obj\",\"type\":\"ping\",\"payload\":" + payload + "}";
    }

    @Test
    void pingsLoopback() {
        var result = (PingCommandResult) SensorTestSupport.read(ping("{\"host\":\"127.0.0.1\",\"packetsCount\":1,\"timeout\":5000}"),
                new PingSensorFactory(SensorTestSupport.osRuntime));
        assertEquals(1, result.getPacketsTransmitted());
        assertEquals(1, result.getPacketsReceived());
        assertEquals(0, result.getExitCode());
        assertNotNull(result.getRoundTripAverage());
    }

    @Test
    void rejectsInvalidRequests() {
        for (String payload : new String[]{"{\"host\":\" \"}", "{\"host\":\"127.0.0.1\",\"packetsCount\":0}", "{\"host\":\"127.0.0.1\",\"timeout\":0}"}) {
            assertThrows(IllegalArgumentException.class, () -> SensorTestSupport.task(ping(payload)), payload);
        }
    }
}

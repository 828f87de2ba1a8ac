package net.ixrelia.saymon.agent.sensor.network.local.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.Test;

import oshi.hardware.NetworkIF;

class InterfaceSampleTest {

    /** Periods and rates need a previous sample; a counter that wraps at 2^32 still counts forward. */
    @Test
    void ratesFromTwoSamplesAcrossCounterWrap() throws Exception {
        NetworkIF real = SensorTestSupport.osRuntime.systemInfo().getHardware().getNetworkIFs(true).get(0);
        // Received bytes start 295 below 4_294_967_295, the largest 32-bit counter value.
        long[] rxTx = {4_294_967_000L, 100};
        // A real interface with only its two byte counters replaced.
        var iface = (NetworkIF) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NetworkIF.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getBytesRecv" -> rxTx[0];
                    case "getBytesSent" -> rxTx[1];
                    default -> m.invoke(real, a);
                });
        var sample = new InterfaceSample(iface);
        sample.collect();
        // The first sample has nothing to compare with, so rates are 0.
        assertEquals(0, sample.getReading().getIncomingBytesPerSecond());

        rxTx[0] = 200;
        rxTx[1] = 1100;
        // The pause keeps the time between runs above zero, so the rates divide by a positive
        // interval.
        Thread.sleep(20);
        sample.collect();
        var r = sample.getReading();
        long ms = sample.getLastRun() - sample.getPrevRun();
        // 295 up to the top, 1 for the step to zero, and 200 after it: 496 bytes.
        assertEquals(4_294_967_295L - 4_294_967_000L + 200 + 1, r.getRxBytesPeriod());
        assertEquals(1000, r.getTxBytesPeriod());
        assertEquals(Math.round(1000.0 * 1000 / ms), r.getOutgoingBytesPerSecond());
        assertEquals(Math.round(1000.0 * r.getRxBytesPeriod() / ms), r.getIncomingBytesPerSecond());
    }
}

package net.ixrelia.saymon.agent.sensor.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.Test;

import oshi.hardware.HWDiskStore;
import oshi.software.os.OSFileStore;

class FileSystemSampleTest {

    /** Disk I/O rates are the counters' growth over the disk's own time stamps, from the second sample on; service time in s. */
    @Test
    void ioRatesFromTwoSamples() {
        var si = SensorTestSupport.osRuntime.systemInfo();
        OSFileStore store = si.getOperatingSystem().getFileSystem().getFileStores(true).get(0);
        HWDiskStore realDisk = si.getHardware().getDiskStores().get(0);
        Map<String, Object> disk = new HashMap<>(Map.of("getTimeStamp", 10_000L, "getReads", 100L, "getWrites", 50L,
                "getReadBytes", 40_960L, "getWriteBytes", 8_192L, "getCurrentQueueLength", 3L, "getTransferTime", 0L));
        var diskStore = (HWDiskStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HWDiskStore.class},
                (p, m, a) -> disk.containsKey(m.getName()) ? disk.get(m.getName()) : m.invoke(realDisk, a));
        var sample = new FileSystemSample(store.getMount(), store, diskStore);
        sample.collect();
        assertEquals(0, sample.getReading().getReadBytesPerSecond());

        disk.putAll(Map.of("getTimeStamp", 12_000L, "getReads", 110L, "getWrites", 54L,
                "getReadBytes", 45_056L, "getWriteBytes", 12_288L, "getCurrentQueueLength", 4L, "getTransferTime", 500L));
        sample.collect();
        var r = sample.getReading();
        assertEquals(2048, r.getReadBytesPerSecond());
        assertEquals(2048, r.getWriteBytesPerSecond());
        assertEquals(5, r.getReadsPerSecond());
        assertEquals(2, r.getWritesPerSecond());
        assertEquals(3.5, r.getDiskQueueAvg());
        assertEquals(0.5, r.getDiskServiceTime());
    }
}

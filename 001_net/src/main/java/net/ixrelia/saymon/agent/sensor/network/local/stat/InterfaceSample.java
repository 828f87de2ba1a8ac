/*
 * Holds the state of one network interface between polls. Each collect refreshes the OSHI
 * attributes and copies them into a new reading. It then replaces the raw byte totals with
 * counter-corrected ones and, once a previous reading exists, derives per-period byte counts and
 * rates from it. The timestamps, the counters and the last reading carry over between calls, so
 * the rates depend on collect being called repeatedly on the same instance.
 */
package net.ixrelia.saymon.agent.sensor.network.local.stat;

import lombok.Data;
import net.ixrelia.saymon.agent.net.NetUtils;
import net.ixrelia.saymon.agent.sensor.Utils;

import oshi.hardware.NetworkIF;

@Data
class InterfaceSample {
    private final NetworkIF iface;
    private long prevRun;
    private long lastRun;
    private InterfaceSensorReading reading;
    private Utils.Counter rxBytesCounter;
    private Utils.Counter txBytesCounter;

    void collect() {
        this.prevRun = lastRun;
        this.lastRun = System.currentTimeMillis();
        // This must run before any getter is read, or the reading repeats the values from the
        // previous refresh.
        iface.updateAttributes();
        InterfaceSensorReading current = createReadingFromIface();
        collectBytes(current);
        this.reading = current;
    }

    private InterfaceSensorReading createReadingFromIface() {
        InterfaceSensorReading current = new InterfaceSensorReading();
        current.setName(iface.getName());
        current.setDescription(iface.getDisplayName());
        current.setType(NetUtils.lookupType(iface));
        current.setIp4(NetUtils.fetchIp4Info(iface));
        current.setIp6(NetUtils.fetchIp6Info(iface));
        current.setHwaddr(iface.getMacaddr());
        current.setMtu(iface.getMTU());
        current.setRxPackets(iface.getPacketsRecv());
        current.setRxBytes(iface.getBytesRecv());
        current.setRxErrors(iface.getInErrors());
        current.setRxDropped(iface.getInDrops());
        current.setTxPackets(iface.getPacketsSent());
        current.setTxBytes(iface.getBytesSent());
        current.setTxErrors(iface.getOutErrors());
        current.setTxCollisions(iface.getCollisions());
        current.setSpeed(iface.getSpeed());
        return current;
    }

    private void collectBytes(InterfaceSensorReading current) {
        // Время от предыдущего до текущего измерения. Возможно == 0
        // при старте, немного нужно ждать, чтобы посчитать скорость передачи
        Utils.Counter rxCounter = Utils.fixCyclicCounter(rxBytesCounter, current.getRxBytes());
        Utils.Counter txCounter = Utils.fixCyclicCounter(txBytesCounter, current.getTxBytes());
        current.setRxBytes(rxCounter.total());
        current.setTxBytes(txCounter.total());
        // On the first call prevRun is 0, so this is a large value, but reading is still null and
        // the rate block is skipped.
        long msPassed = lastRun - prevRun;
        if (reading != null && msPassed > 0) {
            long bytesSent = current.getTxBytes() - reading.getTxBytes();
            long bytesReceived = current.getRxBytes() - reading.getRxBytes();
            current.setRxBytesPeriod(bytesReceived);
            current.setTxBytesPeriod(bytesSent);
            // Вычисляем скорость
            current.setOutgoingBytesPerSecond(Math.round(1000.0 * bytesSent / msPassed));
            current.setIncomingBytesPerSecond(Math.round(1000.0 * bytesReceived / msPassed));
        }
        // The counters are stored only after both totals are computed, so the next call continues
        // from this sample.
        this.rxBytesCounter = rxCounter;
        this.txBytesCounter = txCounter;
    }
}

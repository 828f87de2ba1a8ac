/*
 * Lists file systems through Sigar and reports capacity, usage and disk read and write rates for
 * each mount point. Rates need two calls: each call stores the latest usage per mount point and
 * the cycle timestamp, and the next call divides the growth of the counters by the whole seconds
 * between the two calls. A mount point's first reading therefore shows zero rates.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.task.FileSystemPayload;

import org.apache.commons.lang3.Validate;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileSystemSensor implements Sensor {
    private static final Logger logger = LoggerFactory.getLogger(FileSystemSensor.class);

    private final SigarProxy sigarProxy;
    /**
     * Last usage sample for each mount point whose I/O counters were available; it and
     * diskIoLastTimestamp are the only state kept between calls.
     */
    private final Map<String, FileSystemUsage> diskIoMap = new HashMap<String, FileSystemUsage>();
    /**
     * Starts at 0, so on the first call secondsPassed is the time since the epoch; no mount point
     * has a previous sample yet, so all rates are reported as 0.
     */
    private long diskIoLastTimestamp;
    private final FileSystemPayload payload;

    FileSystemSensor(@NotNull SigarProxy sigarProxy, FileSystemPayload payload) {
        this.sigarProxy = Validate.notNull(sigarProxy);
        this.payload = payload;
    }

    @Override
    @NotNull
    public Map<String, BaseSensorReading> getReadings() throws SensorException {
        try {
            final Map<String, BaseSensorReading> sensorReadings = new HashMap<String, BaseSensorReading>();
            // one timestamp per reading cycle, shared by all file systems
            final long now = System.currentTimeMillis();
            final long secondsPassed = TimeUnit.MILLISECONDS.toSeconds(now - diskIoLastTimestamp);
            for (FileSystem fileSystem : sigarProxy.getFileSystemList()) {

                // Without the full-list flag only local disks are reported, and every other Sigar
                // file system type is skipped.
                if (payload.isFullList() || fileSystem.getType() == FileSystem.TYPE_LOCAL_DISK) {
                    final FileSystemSensorFactory.FileSystemSensorReading data =
                            new FileSystemSensorFactory.FileSystemSensorReading();
                    data.deviceName = fileSystem.getDevName();
                    data.mountPoint = fileSystem.getDirName();
                    data.mountOptions = fileSystem.getOptions();
                    data.fileSystemType = fileSystem.getSysTypeName();

                    try {
                        final FileSystemUsage usage = sigarProxy.getFileSystemUsage(fileSystem.getDirName());
                        // Sigar gives these totals in kilobytes, and multiplying by 1024 turns
                        // them into bytes, e.g. 2048 becomes 2097152.
                        data.bytesTotal = usage.getTotal() * 1024;
                        data.bytesUsed = (usage.getTotal() - usage.getFree()) * 1024;
                        data.bytesAvailable = usage.getAvail() * 1024;
                        // The use percent arrives as a fraction, so 0.734 becomes 73.
                        data.percentUsed = (int) Math.round(usage.getUsePercent() * 100);

                        final long diskReadBytes = usage.getDiskReadBytes();
                        final long diskWriteBytes = usage.getDiskWriteBytes();
                        // Sigar returns -1 when a counter is unavailable; both rates are then
                        // reported as -1 and no sample is stored.
                        if (diskReadBytes == -1L || diskWriteBytes == -1L) {
                            data.readBytesPerSecond = -1L;
                            data.writeBytesPerSecond = -1L;
                        } else {
                            final FileSystemUsage prevUsage = diskIoMap.get(fileSystem.getDirName());
                            // A call less than a second after the previous one gives secondsPassed
                            // 0, and reporting zero rates avoids dividing by zero.
                            if (prevUsage == null || secondsPassed <= 0) {
                                data.readBytesPerSecond = 0L;
                                data.writeBytesPerSecond = 0L;
                            } else {
                                long readBytes = Math.abs(diskReadBytes - prevUsage.getDiskReadBytes());
                                long writeBytes = Math.abs(diskWriteBytes - prevUsage.getDiskWriteBytes());
                                // Integer division: 5,000,000 bytes read over 10 seconds gives
                                // 500,000 per second; the absolute difference keeps a counter that
                                // went down from giving a negative rate.
                                data.readBytesPerSecond = readBytes / secondsPassed;
                                data.writeBytesPerSecond = writeBytes / secondsPassed;
                            }

                            diskIoMap.put(fileSystem.getDirName(), usage);
                        }

                    } catch (SigarException ex) {
                        // When the usage query fails, the byte and rate fields stay null, but the
                        // entry with its device, mount and type names is still added below.
                        logger.warn("Could not gather FS {} usage information. May be empty CD-ROM drive on Windows?", fileSystem, ex);
                    }

                    // Readings are keyed by mount point, so when two file systems share a mount
                    // point only the last one is kept.
                    sensorReadings.put(data.mountPoint, data);
                }
            }
            // The timestamp moves only when the file system list was read; if listing fails, the
            // next rates span both intervals.
            diskIoLastTimestamp = now;
            return sensorReadings;
        } catch (SigarException ex) {
            throw new SensorException(ex);
        }
    }

}

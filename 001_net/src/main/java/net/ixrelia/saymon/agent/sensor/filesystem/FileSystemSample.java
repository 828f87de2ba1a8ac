/*
 * Tracks one mounted file system over repeated collect calls and turns OSHI's cumulative disk
 * counters into rates and averages. Each collect refreshes the file and disk stores and builds a
 * fresh snapshot from their raw values. It then derives rates, queue average, percent used,
 * service time and device type against the previous snapshot and the stored counters, and keeps
 * the snapshot as the new previous one. Rates and the queue average appear only from the second
 * collect on, and raw disk values are read only when a disk store is present.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import jakarta.annotation.Nullable;

import lombok.Data;

import net.ixrelia.saymon.agent.sensor.Utils;

import oshi.hardware.HWDiskStore;
import oshi.software.os.OSFileStore;

/**
 * Lombok generates a constructor for the three final fields and accessors for the rest, so the
 * latest reading can be fetched after each collect.
 */
@Data
public class FileSystemSample {
    private final String mountPoint;
    private final OSFileStore fileStore;

    @Nullable
    private final HWDiskStore diskStore;

    /**
     * Disk store timestamps of the two latest collects; without a disk store both stay 0, which
     * leaves msPassed at 0 and the per-second rates unset.
     */
    private long prevRun;
    private long lastRun;

    private MountedFileSystemSensorReading reading;

    /**
     * Each counter is passed back to Utils.fixCyclicCounter with the next raw value, and the
     * snapshot stores the returned total() instead of the raw figure.
     */
    private Utils.Counter readCounter;
    private Utils.Counter readBytesCounter;
    private Utils.Counter writeCounter;
    private Utils.Counter writeBytesCounter;
    private Utils.Counter transferTimeCounter;

    void collect() {
        if (diskStore != null) {
            diskStore.updateAttributes();
            prevRun = lastRun;
            lastRun = diskStore.getTimeStamp();
        }
        if (fileStore != null) {
            fileStore.updateAttributes();
        }

        // The steps below compare against reading, which still holds the previous snapshot until
        // the last line replaces it.
        MountedFileSystemSensorReading current = createReading();

        collectBytesPerSecond(current);

        collectOperationsPerSecond(current);

        collectDiskQueueAvg(current);

        collectPercentUsed(current);

        collectServiceTime(current);

        resolveDiskType(current);

        reading = current;
    }

    private MountedFileSystemSensorReading createReading() {
        MountedFileSystemSensorReading reading = new MountedFileSystemSensorReading();

        reading.setMountPoint(mountPoint);

        reading.setDeviceName(fileStore.getLabel());

        // Falls back to the volume name when the store has an empty label.
        if (reading.getDeviceName().isEmpty()) {
            reading.setDeviceName(fileStore.getVolume());
        }

        reading.setFileSystemType(fileStore.getType());
        reading.setMountOptions(fileStore.getOptions());

        reading.setBytesTotal(fileStore.getTotalSpace());
        reading.setBytesAvailable(fileStore.getFreeSpace());
        reading.setBytesUsed(fileStore.getTotalSpace() - fileStore.getFreeSpace());

        if (diskStore != null) {
            reading.setDiskReads(diskStore.getReads());
            reading.setDiskWrites(diskStore.getWrites());

            reading.setReadBytes(diskStore.getReadBytes());
            reading.setWriteBytes(diskStore.getWriteBytes());

            reading.setDiskQueue(diskStore.getCurrentQueueLength());

            reading.setDiskServiceTime(0.001 * diskStore.getTransferTime());
        }

        return reading;
    }

    private void collectPercentUsed(MountedFileSystemSensorReading current) {
        // Example: 50 bytes used of 200 total gives 25.0; a total of 0 or less gives 0 instead of
        // dividing by zero.
        double percentUsed = 100.0 * (current.getBytesTotal() <= 0 ? 0 :
                (double) current.getBytesUsed() / current.getBytesTotal());

        current.setPercentUsed(percentUsed);
    }

    private void collectServiceTime(MountedFileSystemSensorReading current) {
        if (diskStore == null) {
            return;
        }

        Utils.Counter newTransferTimeCounter =
                Utils.fixCyclicCounter(transferTimeCounter, diskStore.getTransferTime());

        if (transferTimeCounter != null) {
            // Scales the transfer-time increase since the last run from ms to s, e.g. a rise of 500
            // gives 0.5. The first run keeps the raw value set in createReading.
            current.setDiskServiceTime(0.001 * (newTransferTimeCounter.total() - transferTimeCounter.total()));
        }

        transferTimeCounter = newTransferTimeCounter;
    }

    private void collectBytesPerSecond(MountedFileSystemSensorReading current) {
        Utils.Counter newReadBytesCounter = Utils.fixCyclicCounter(readBytesCounter, current.getReadBytes());
        Utils.Counter newWriteBytesCounter = Utils.fixCyclicCounter(writeBytesCounter, current.getWriteBytes());

        current.setReadBytes(newReadBytesCounter.total());
        current.setWriteBytes(newWriteBytesCounter.total());

        // Example: 5,000,000 more bytes read over 2,000 ms gives round(1000.0 * 5,000,000 / 2,000)
        // = 2,500,000 bytes per second.
        long msPassed = lastRun - prevRun;

        if (reading != null && msPassed > 0) {
            long readBytes = current.getReadBytes() - reading.getReadBytes();
            current.setReadBytesPerSecond(Math.round(1000.0 * readBytes / msPassed));

            long writeBytes = current.getWriteBytes() - reading.getWriteBytes();
            current.setWriteBytesPerSecond(Math.round(1000.0 * writeBytes / msPassed));
        }

        readBytesCounter = newReadBytesCounter;
        writeBytesCounter = newWriteBytesCounter;
    }

    private void collectOperationsPerSecond(MountedFileSystemSensorReading current) {
        Utils.Counter newReadCounter = Utils.fixCyclicCounter(readCounter, current.getDiskReads());
        Utils.Counter newWriteCounter = Utils.fixCyclicCounter(writeCounter, current.getDiskWrites());

        current.setDiskReads(newReadCounter.total());
        current.setDiskWrites(newWriteCounter.total());

        long msPassed = lastRun - prevRun;

        if (reading != null && msPassed > 0) {
            long reads = current.getDiskReads() - reading.getDiskReads();
            current.setReadsPerSecond(Math.round(1000.0 * reads / msPassed));

            long writes = current.getDiskWrites() - reading.getDiskWrites();
            current.setWritesPerSecond(Math.round(1000.0 * writes / msPassed));
        }

        readCounter = newReadCounter;
        writeCounter = newWriteCounter;
    }

    private void collectDiskQueueAvg(MountedFileSystemSensorReading current) {
        if (reading == null) {
            return;
        }

        // Mean of the previous and current queue length, e.g. 3 and 4 give 3.5.
        current.setDiskQueueAvg((reading.getDiskQueue() + current.getDiskQueue()) / 2.0);
    }

    private void resolveDiskType(MountedFileSystemSensorReading current) {
        String fsType = fileStore.getType();

        // The network check runs first, so an nfs or smbfs mount at / still counts as NETWORK;
        // only C:\ or / otherwise count as a local disk.
        if (fsType.equals("smbfs") || fsType.equals("nfs")) {
            current.setDeviceType("NETWORK");
        } else if (mountPoint.equals("C:\\") || mountPoint.equals("/")) {
            current.setDeviceType("LOCAL_DISK");
        } else {
            current.setDeviceType("UNKNOWN");
        }
    }
}

/*
 * Reports usage of mounted file systems as one reading per mount point, built from OSHI file-store
 * and disk data reached through OSRuntime. The sensor keeps one sample per mount point across
 * calls. Each getReadings call first refreshes the existing samples, then lists the current file
 * stores, creates and collects a sample for each new mount point, drops samples whose mount point
 * is gone, and returns every remaining sample's reading. The main method polls a sensor once a
 * second and prints what it returns.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.software.os.OSFileStore;

class MountedFileSystemSensor implements Sensor {
    private static final Logger log = LoggerFactory.getLogger(MountedFileSystemSensor.class);

    /**
     * Keyed by mount point and kept between getReadings calls, so a sample lives as long as its
     * mount stays listed.
     */
    private final Map<String, FileSystemSample> persistentItems = new ConcurrentHashMap<>();
    private final MountedFileSystemRequest payload;
    private final OSRuntime osRuntime;

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(MountedFileSystemSensorReading.class));
    }

    @Override
    public @NotNull Map<String, MountedFileSystemSensorReading> getReadings() throws SensorException {
        try {
            final Map<String, MountedFileSystemSensorReading> readings = new HashMap<>();
            // A snapshot of the keys taken before this call, used later to find mount points that
            // have disappeared.
            final Set<String> existKeys = new HashSet<>(persistentItems.keySet());
            final Set<String> currentKeys = new HashSet<>();
            // Samples collection
            for (FileSystemSample sample : persistentItems.values()) {
                try {
                    // A sample that fails to collect is only logged; its last reading is still
                    // returned below.
                    sample.collect();
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }
            // getFileStores(true) limits the list to local stores, so a request with fullList
            // false sees only local file systems.
            boolean localOnly = !payload.isFullList();
            
            List<OSFileStore> fileStores = osRuntime.systemInfo().getOperatingSystem().getFileSystem().getFileStores(localOnly);
            
            for (OSFileStore fileStore : fileStores) {
                try {
                    final String mountPoint = fileStore.getMount();
                    
                    @Nullable
                    final HWDiskStore diskStore = lookupDiskStore(fileStore.getUUID());
                    
                    // A sample is created only for a new mount point. An existing sample keeps the
                    // store and disk it was built with, and when two stores share a mount point,
                    // only the first is kept.
                    persistentItems.computeIfAbsent(mountPoint, key -> createSample(mountPoint, fileStore, diskStore));
                    currentKeys.add(mountPoint);
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }
            
            // Example: if the previous keys were {"/", "/mnt/a"} and only "/" is current, "/mnt/a"
            // is removed. A store whose handling threw above never reaches currentKeys, so its old
            // sample is dropped as well.
            existKeys.removeAll(currentKeys);
            // keep only present items into persistentItems
            existKeys.forEach(persistentItems::remove);

            for (String key : persistentItems.keySet()) {
                try {
                    readings.put(key, persistentItems.get(key).getReading());
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }
            
            return readings;
        } catch (Exception e) {
            // Any failure outside the per-item catches, such as the file-store query itself, is
            // wrapped as a SensorException.
            throw new SensorException(e);
        }
    }

    private FileSystemSample createSample(String mountPoint, OSFileStore fileStore, HWDiskStore diskStore) {
        final FileSystemSample sample = new FileSystemSample(mountPoint, fileStore, diskStore);
        sample.collect();
        return sample;
    }
    
    
    /**
     * Returns the first disk with a partition whose UUID equals the store's UUID, ignoring case,
     * or null if there is none. A null UUID throws here, and the caller's per-store catch then
     * logs it and skips that mount.
     */
    private HWDiskStore lookupDiskStore(String fileStoreUuid) {
        for (HWDiskStore diskStore : osRuntime.systemInfo().getHardware().getDiskStores()) {
            for (HWPartition partition : diskStore.getPartitions()) {
                if (Objects.equals(partition.getUuid().toLowerCase(), fileStoreUuid.toLowerCase())) {
                    return diskStore;
                }
            }
        }
        return null;
    }

    public static void main(String[] args) {
        MountedFileSystemRequest payload = new MountedFileSystemRequest(
                new SensorDto.MountedFileSystemRequest(false)
        );
        MountedFileSystemSensor sensor = new MountedFileSystemSensor(payload, new OSRuntime(
                new SystemInfo(), null
        ));
        // The first run starts after one second, and each later run starts one second after the
        // previous one ends; an exception thrown by a run stops all later runs.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(
                () -> {
                    Map<String, MountedFileSystemSensorReading> readings = sensor.getReadings();
                    for (String key : readings.keySet()) {
                        System.out.println(readings.get(key));
                    }
                    System.out.println("========================================================");
                },
                1, 1, TimeUnit.SECONDS
        );
    }

    public MountedFileSystemSensor(MountedFileSystemRequest payload, OSRuntime osRuntime) {
        this.payload = payload;
        this.osRuntime = osRuntime;
    }
}

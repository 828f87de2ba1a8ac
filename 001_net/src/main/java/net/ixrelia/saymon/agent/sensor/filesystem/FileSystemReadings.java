/*
 * Holds one serializable reading about a file: its location, size and timestamps taken from the
 * file attributes, plus counts that callers attach afterwards through chained setters. A reading
 * is built either from a FileSystemItem pairing a path with its attributes, or from a message and
 * size with no file behind it. Accessors carry JsonProperty so Jackson serializes them despite
 * their getter-less names, and equals, hashCode and toString cover all ten fields.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;

public class FileSystemReadings implements BaseSensorReading {
    /**
     * Text of the remote file system the path belongs to; null for any path that is not a
     * RemoteFileSystemPath.
     */
    private final String url;
    private final String filePath;

    /**
     * Not final: it starts as the attribute size and can be replaced through size(long).
     */
    private long size;

    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private final long creationTime;

    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private final long lastAccessTime;

    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private final long lastModifiedTime;

    /**
     * Milliseconds between the file's last modification and the moment this reading was built.
     */
    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private final long lastModifiedTimeDelta;

    /**
     * This and the two counts below stay 0 until set through their fluent setters.
     */
    private long lineMaskNumber;

    private long fileCount;

    private long pathMaskCount;

    /**
     * Pairs a path with attributes already read for it, so the constructor takes everything from
     * these two values.
     */
    public record FileSystemItem(Path fsPath, BasicFileAttributes attrs) {
    }

    public FileSystemReadings(FileSystemItem item) {
        // Only remote paths yield a URL; a local Path fails the filter and ends as null.
        url = Optional.of(item.fsPath())
                .filter(RemoteFileSystemPath.class::isInstance)
                .map(RemoteFileSystemPath.class::cast)
                .map(fsp -> fsp.getFileSystem().toString())
                .orElse(null);
        filePath = item.fsPath().toString();
        size = item.attrs().size();
        creationTime = item.attrs().creationTime().toMillis();
        lastAccessTime = item.attrs().lastAccessTime().toMillis();
        lastModifiedTime = item.attrs().lastModifiedTime().toMillis();
        // Fixed at construction, e.g. a file modified at 1,000 ms when the clock reads 61,000 ms
        // gives 60,000, so two readings of an unchanged file built at different times differ here
        // and therefore in equals.
        lastModifiedTimeDelta = System.currentTimeMillis() - lastModifiedTime;
    }

    /**
     * Builds a reading that carries a message in filePath under a fixed placeholder URL, with all
     * three timestamps set to the current time and a delta of 0.
     */
    public FileSystemReadings(String message, int size) {
        url = "scheme://unknown";
        filePath = message;
        this.size = size;
        lastModifiedTime = creationTime = lastAccessTime = System.currentTimeMillis();
        lastModifiedTimeDelta = 0;
    }

    /**
     * Overwrites the attribute size and returns this so the call can be chained with the other
     * setters.
     */
    public FileSystemReadings size(long size) {
        this.size = size;
        return this;
    }

    public FileSystemReadings lineMaskNumber(long lineMaskNumber) {
        this.lineMaskNumber = lineMaskNumber;
        return this;
    }

    public FileSystemReadings fileCount(long fileCount) {
        this.fileCount = fileCount;
        return this;
    }

    public FileSystemReadings pathMaskCount(long pathMaskCount) {
        this.pathMaskCount = pathMaskCount;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FileSystemReadings other)) {
            return false;
        }
        // Asking the other object as well keeps equals symmetric if a subclass overrides canEqual
        // to refuse plain FileSystemReadings.
        if (!other.canEqual(this)) {
            return false;
        }
        if (size() != other.size()
                || creationTime() != other.creationTime()
                || lastAccessTime() != other.lastAccessTime()
                || lastModifiedTime() != other.lastModifiedTime()
                || lastModifiedTimeDelta() != other.lastModifiedTimeDelta()
                || lineMaskNumber() != other.lineMaskNumber()
                || fileCount() != other.fileCount()
                || pathMaskCount() != other.pathMaskCount()) {
            return false;
        }
        String thisUrl = url();
        String otherUrl = other.url();
        if (thisUrl == null ? otherUrl != null : !thisUrl.equals(otherUrl)) {
            return false;
        }
        String thisFilePath = filePath();
        String otherFilePath = other.filePath();
        return thisFilePath == null ? otherFilePath == null : thisFilePath.equals(otherFilePath);
    }

    protected boolean canEqual(Object other) {
        return other instanceof FileSystemReadings;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal readings hash alike; 59 is the multiplier and
        // 43 is added for a null string.
        int result = 1;
        result = result * 59 + Long.hashCode(size());
        result = result * 59 + Long.hashCode(creationTime());
        result = result * 59 + Long.hashCode(lastAccessTime());
        result = result * 59 + Long.hashCode(lastModifiedTime());
        result = result * 59 + Long.hashCode(lastModifiedTimeDelta());
        result = result * 59 + Long.hashCode(lineMaskNumber());
        result = result * 59 + Long.hashCode(fileCount());
        result = result * 59 + Long.hashCode(pathMaskCount());
        String url = url();
        result = result * 59 + (url == null ? 43 : url.hashCode());
        String filePath = filePath();
        result = result * 59 + (filePath == null ? 43 : filePath.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FileSystemReadings(url=" + url() + ", filePath=" + filePath() + ", size=" + size()
                + ", creationTime=" + creationTime() + ", lastAccessTime=" + lastAccessTime()
                + ", lastModifiedTime=" + lastModifiedTime() + ", lastModifiedTimeDelta=" + lastModifiedTimeDelta()
                + ", lineMaskNumber=" + lineMaskNumber() + ", fileCount=" + fileCount()
                + ", pathMaskCount=" + pathMaskCount() + ")";
    }

    @JsonProperty
    public String url() {
        return url;
    }

    @JsonProperty
    public String filePath() {
        return filePath;
    }

    @JsonProperty
    public long size() {
        return size;
    }

    @JsonProperty
    public long creationTime() {
        return creationTime;
    }

    @JsonProperty
    public long lastAccessTime() {
        return lastAccessTime;
    }

    @JsonProperty
    public long lastModifiedTime() {
        return lastModifiedTime;
    }

    @JsonProperty
    public long lastModifiedTimeDelta() {
        return lastModifiedTimeDelta;
    }

    @JsonProperty
    public long lineMaskNumber() {
        return lineMaskNumber;
    }

    @JsonProperty
    public long fileCount() {
        return fileCount;
    }

    @JsonProperty
    public long pathMaskCount() {
        return pathMaskCount;
    }
}

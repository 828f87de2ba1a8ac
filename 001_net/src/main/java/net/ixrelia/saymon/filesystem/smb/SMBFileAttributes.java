/*
 * Adapts the server's all-information record for one entry to the base attribute view. The three
 * server timestamps become epoch-millisecond file times, and type and size come from the standard
 * information.
 */
package net.ixrelia.saymon.filesystem.smb;

import com.hierynomus.msfscc.fileinformation.FileAllInformation;

import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import net.ixrelia.saymon.filesystem.base.FileAttributes;
import net.ixrelia.saymon.filesystem.base.FileSystemUtils;

public class SMBFileAttributes extends FileAttributes {
    private final FileAllInformation info;

    public SMBFileAttributes(FileAllInformation info) {
        this.info = info;
    }

    @Override
    public FileTime lastModifiedTime() {
        return FileSystemUtils.toFileTime(
                info.getBasicInformation().getLastWriteTime().toEpochMillis()
        );
    }

    @Override
    public FileTime lastAccessTime() {
        return FileSystemUtils.toFileTime(
                info.getBasicInformation().getLastAccessTime().toEpochMillis()
        );
    }

    @Override
    public FileTime creationTime() {
        return FileSystemUtils.toFileTime(
                info.getBasicInformation().getCreationTime().toEpochMillis()
        );
    }

    @Override
    public boolean isRegularFile() {
        // Anything not a directory counts as a regular file, and symbolic links are always
        // reported as absent.
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return info.getStandardInformation().isDirectory();
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public long size() {
        // Size is the end-of-file offset, the byte length of the file data.
        return info.getStandardInformation().getEndOfFile();
    }

    @Override
    public Object fileKey() {
        return null;
    }

    @Override
    public Set<PosixFilePermission> permissions() {
        // Permissions do not come from the server record; the same read-only set is returned for
        // every entry.
        return FileSystemUtils.readOnlyPermissions();
    }
}

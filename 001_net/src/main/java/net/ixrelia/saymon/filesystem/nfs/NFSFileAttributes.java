/*
 * Exposes NFS v3 attributes as the project's FileAttributes. Times, type and file id come from a
 * fetched NfsGetAttributes snapshot, while the regular-file, directory and size checks go through
 * the Nfs3File. Permissions are always the fixed read-only set from FileSystemUtils, not the
 * server's mode bits. wrapException rethrows any exception from these lookups as
 * RemoteFileSystemException.
 */
package net.ixrelia.saymon.filesystem.nfs;

import com.emc.ecs.nfsclient.nfs.NfsGetAttributes;
import com.emc.ecs.nfsclient.nfs.NfsType;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;

import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.concurrent.Callable;

import net.ixrelia.saymon.filesystem.base.FileAttributes;
import net.ixrelia.saymon.filesystem.base.FileSystemUtils;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemException;

public class NFSFileAttributes extends FileAttributes {

  private final Nfs3File file;
  private final NfsGetAttributes attrs;

  public NFSFileAttributes(Nfs3File file, NfsGetAttributes attrs) {
    this.file = file;
    this.attrs = attrs;
  }

  @Override
  public Set<PosixFilePermission> permissions() {
    return FileSystemUtils.readOnlyPermissions();
  }

  @Override
  public FileTime lastModifiedTime() {
    return wrapException(() -> FileSystemUtils.toFileTime(attrs.getMtime().getTimeInMillis()));
  }

  @Override
  public FileTime lastAccessTime() {
    return wrapException(() -> FileSystemUtils.toFileTime(attrs.getAtime().getTimeInMillis()));
  }

  @Override
  public FileTime creationTime() {
    // The NFS ctime, which is the attribute change time, is reported as creationTime.
    return wrapException(() -> FileSystemUtils.toFileTime(attrs.getCtime().getTimeInMillis()));
  }

  @Override
  public boolean isRegularFile() {
    return wrapException(file::isFile);
  }

  @Override
  public boolean isDirectory() {
    return wrapException(file::isDirectory);
  }

  @Override
  public boolean isSymbolicLink() {
    // The type is read from the snapshot, so when readAttributes has followed a link this reports
    // the target's type.
    return attrs.getType() == NfsType.NFS_LNK;
  }

  @Override
  public long size() {
    return wrapException(file::length);
  }

  @Override
  public Object fileKey() {
    return attrs.getFileid();
  }

  private static <T> T wrapException(Callable<T> callable) {
    try {
      return callable.call();
    } catch (Exception e) {
      throw new RemoteFileSystemException("Unable to get File Attributes", e);
    }
  }
}

package net.ixrelia.saymon.filesystem.base;

import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

/**
 * Read-only POSIX attributes of a remote file; this base describes nothing (no type, size 0,
 * epoch times), which is what EMPTY reports.
 */
public class FileAttributes implements PosixFileAttributes {
  /**
   * FileTime is immutable, so one epoch value serves every call.
   */
  private static final FileTime EPOCH = FileTime.fromMillis(0);

  public static final FileAttributes EMPTY = new FileAttributes();

  /**
   * The constructor is protected: instances are EMPTY or subclasses that report real values.
   */
  protected FileAttributes() {
  }

  @Override
  public FileTime lastModifiedTime() {
    return EPOCH;
  }

  @Override
  public FileTime lastAccessTime() {
    return EPOCH;
  }

  @Override
  public FileTime creationTime() {
    return EPOCH;
  }

  @Override
  public boolean isRegularFile() {
    return false;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isSymbolicLink() {
    return false;
  }

  @Override
  public boolean isOther() {
    // Derived from the other three tests, so a subclass that overrides them gets the right answer.
    // The base reports true.
    return !isRegularFile() && !isDirectory() && !isSymbolicLink();
  }

  @Override
  public long size() {
    return 0;
  }

  @Override
  public Object fileKey() {
    // A null key means the file has no key to compare by.
    return null;
  }

  @Override
  public UserPrincipal owner() {
    return null;
  }

  @Override
  public GroupPrincipal group() {
    return null;
  }

  @Override
  public Set<PosixFilePermission> permissions() {
    // An immutable empty set: no permission bits are reported.
    return Set.of();
  }
}

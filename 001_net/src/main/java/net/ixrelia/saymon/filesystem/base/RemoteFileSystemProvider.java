package net.ixrelia.saymon.filesystem.base;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Read-only provider that keeps its open file systems by normalized URI; subclasses open the file
 * systems, list directories, read attributes and open read channels.
 */
public abstract class RemoteFileSystemProvider extends FileSystemProvider {
  /**
   * Keys are outputs of normalizeFilesystemUri. Whatever stores a file system must use the same
   * mapping that getFileSystem uses for lookup.
   */
  protected final Map<URI, RemoteFileSystem> fileSystems = new ConcurrentHashMap<>();

  /**
   * Maps a URI onto the key its file system is (or will be) kept under.
   */
  protected abstract URI normalizeFilesystemUri(URI uri);

  protected static RemoteFileSystemPath remoteFileSystemPath(Path path) {
    if (!(path instanceof RemoteFileSystemPath)) {
      throw new ProviderMismatchException();
    }
    return (RemoteFileSystemPath) path;
  }

  /**
   * Called by a file system when it closes.
   */
  void purgeFileSystem(RemoteFileSystem fileSystem) {
    // Matching is by identity, and every key that points at this instance is removed. removeIf on
    // the values view writes through to the map.
    fileSystems.values().removeIf(fs -> fs == fileSystem);
  }

  @Override
  public FileSystem getFileSystem(URI uri) {
    // The URI is normalized before lookup, so every form that maps to the same key finds the same
    // file system.
    RemoteFileSystem fs = fileSystems.get(normalizeFilesystemUri(uri));
    if (fs == null) {
      throw new FileSystemNotFoundException(uri.toString());
    }
    return fs;
  }

  @Override
  public Path getPath(URI uri) {
    throw new UnsupportedOperationException();
  }

  /**
   * The walk follows links and compares directories by this test, so it must not throw.
   */
  @Override
  public boolean isSameFile(Path path, Path path2) {
    // Only equal paths match. Two paths that reach one file through a link compare unequal.
    return Objects.equals(path, path2);
  }

  @Override
  public boolean isHidden(Path path) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FileStore getFileStore(Path path) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkAccess(Path path, AccessMode... modes) throws IOException {
    // Any WRITE request is denied before the file is touched.
    for (AccessMode mode : modes) {
      if (mode == AccessMode.WRITE) {
        throw new AccessDeniedException(path.toString());
      }
    }
    // Reading the attributes is the existence check; whatever it throws goes to the caller. It
    // also runs when no modes are given.
    readAttributes(path, BasicFileAttributes.class);
  }

  /**
   * No attribute views are offered; attributes are read with readAttributes.
   */
  @Override
  public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
    // A null view tells callers of Files.getFileAttributeView that the view is not available.
    return null;
  }

  @Override
  public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setAttribute(Path path, String attribute, Object value, LinkOption... options) {
    // Every mutating operation throws ReadOnlyFileSystemException.
    throw new ReadOnlyFileSystemException();
  }

  @Override
  public void createDirectory(Path dir, FileAttribute<?>... attrs) {
    throw new ReadOnlyFileSystemException();
  }

  @Override
  public void delete(Path path) {
    throw new ReadOnlyFileSystemException();
  }

  @Override
  public void copy(Path source, Path target, CopyOption... options) {
    throw new ReadOnlyFileSystemException();
  }

  @Override
  public void move(Path source, Path target, CopyOption... options) {
    throw new ReadOnlyFileSystemException();
  }
}

/*
 * Base for read-only java.nio file systems reached over a network, identified by a
 * RemoteFileSystemProperties value that also supplies its URI and string form. Path matching
 * delegates to the default file system, while file stores, principal lookup, attribute views and
 * watch services throw UnsupportedOperationException. Closing hands the instance back to its
 * provider through purgeFileSystem. Two instances are equal only when they are the same class with
 * equal properties.
 */
package net.ixrelia.saymon.filesystem.base;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Objects;
import java.util.Set;

public abstract class RemoteFileSystem extends FileSystem {
  protected final RemoteFileSystemProvider provider;
  protected final RemoteFileSystemProperties props;

  protected RemoteFileSystem(RemoteFileSystemProvider provider, RemoteFileSystemProperties props) {
    this.provider = provider;
    this.props = props;
  }

  public URI uri() {
    return props.toURI();
  }

  @Override
  public FileSystemProvider provider() {
    return provider;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public Iterable<FileStore> getFileStores() {
    throw new UnsupportedOperationException();
  }

  @Override
  public PathMatcher getPathMatcher(String syntaxAndInput) {
    return FileSystems.getDefault().getPathMatcher(syntaxAndInput);
  }

  @Override
  public UserPrincipalLookupService getUserPrincipalLookupService() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<String> supportedFileAttributeViews() {
    throw new UnsupportedOperationException();
  }

  @Override
  public WatchService newWatchService() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return uri().toString();
  }

  @Override
  public void close() throws IOException {
    provider.purgeFileSystem(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RemoteFileSystem that = (RemoteFileSystem) o;
    // Properties compare auth too, so the same host and mount opened with different credentials
    // are different file systems.
    return Objects.equals(props, that.props);
  }

  @Override
  public int hashCode() {
    return Objects.hash(props);
  }
}

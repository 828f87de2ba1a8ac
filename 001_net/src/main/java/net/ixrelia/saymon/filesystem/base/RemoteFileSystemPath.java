package net.ixrelia.saymon.filesystem.base;

import java.net.URI;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

/**
 * A path inside a remote file system (for SMB, inside the share), with "/" as separator; its
 * string form is that inner path, e.g. "/logs/app.log".
 */
public class RemoteFileSystemPath implements Path {
  private final RemoteFileSystem fileSystem;
  private final String path;

  public RemoteFileSystemPath(RemoteFileSystem fileSystem, String path) {
    this.fileSystem = fileSystem;
    // Repeated and trailing separators are dropped as in a Unix path: "/a//b/" becomes "/a/b".
    String p = path.replaceAll("/+", "/");
    // The root "/" keeps its only slash, so it stays absolute rather than becoming "".
    this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
  }

  public String path() {
    return path;
  }

  private List<String> names() {
    // Splitting an absolute path yields an empty first name, which is dropped here. "/a/b" gives
    // [a, b], and "/" gives no names.
    return Arrays.stream(path.split("/")).filter(name -> !name.isEmpty()).toList();
  }

  private static RemoteFileSystemPath cast(Path other) {
    if (!(other instanceof RemoteFileSystemPath)) {
      throw new ProviderMismatchException();
    }
    return (RemoteFileSystemPath) other;
  }

  @Override
  public RemoteFileSystem getFileSystem() {
    return fileSystem;
  }

  @Override
  public boolean isAbsolute() {
    return path.startsWith("/");
  }

  @Override
  public Path getRoot() {
    return isAbsolute() ? new RemoteFileSystemPath(fileSystem, "/") : null;
  }

  @Override
  public Path getFileName() {
    List<String> names = names();
    // The file name is a relative path of one name; the root and the empty path have none.
    return names.isEmpty() ? null : new RemoteFileSystemPath(fileSystem, names.get(names.size() - 1));
  }

  @Override
  public Path getParent() {
    int i = path.lastIndexOf('/');
    // A single relative name such as "a" has no parent; "/a" has the root as its parent.
    if (i < 0 || "/".equals(path)) {
      return null;
    }
    return new RemoteFileSystemPath(fileSystem, i == 0 ? "/" : path.substring(0, i));
  }

  @Override
  public int getNameCount() {
    return names().size();
  }

  @Override
  public Path getName(int index) {
    return new RemoteFileSystemPath(fileSystem, names().get(index));
  }

  @Override
  public Path subpath(int beginIndex, int endIndex) {
    // The result is always relative. "/a/b/c" with subpath(1, 3) gives "b/c".
    return new RemoteFileSystemPath(fileSystem, String.join("/", names().subList(beginIndex, endIndex)));
  }

  @Override
  public boolean startsWith(Path other) {
    // An absolute path and a relative path never start with one another, so "/a/b" does not start
    // with "a".
    if (!(other instanceof RemoteFileSystemPath o) || !Objects.equals(fileSystem, o.fileSystem)
        || isAbsolute() != o.isAbsolute()) {
      return false;
    }
    List<String> names = names();
    List<String> otherNames = o.names();
    // Whole names are compared, so "/ab" does not start with "/a".
    return names.size() >= otherNames.size() && names.subList(0, otherNames.size()).equals(otherNames);
  }

  @Override
  public boolean endsWith(Path other) {
    if (!(other instanceof RemoteFileSystemPath o) || !Objects.equals(fileSystem, o.fileSystem)) {
      return false;
    }
    // An absolute path ends only with itself, as in a Unix path.
    if (o.isAbsolute()) {
      return equals(o);
    }
    List<String> names = names();
    List<String> otherNames = o.names();
    return names.size() >= otherNames.size()
        && names.subList(names.size() - otherNames.size(), names.size()).equals(otherNames);
  }

  @Override
  public Path normalize() {
    // ".." above the root cannot be resolved; the path is kept as is then.
    return new RemoteFileSystemPath(fileSystem, Objects.requireNonNullElse(FilenameUtils.normalize(path, true), path));
  }

  @Override
  public Path resolve(Path other) {
    RemoteFileSystemPath o = cast(other);
    // An absolute argument replaces this path, and an empty path resolves to the argument itself.
    if (o.isAbsolute() || path.isEmpty()) {
      return o;
    }
    // Resolving "b/c" against "a" gives "a/b/c"; an empty argument leaves this path unchanged.
    return o.path.isEmpty() ? this : new RemoteFileSystemPath(fileSystem, path + "/" + o.path);
  }

  @Override
  public Path relativize(Path other) {
    throw new UnsupportedOperationException();
  }

  @Override
  public URI toUri() {
    throw new UnsupportedOperationException();
  }

  /**
   * The share (or export) root is the working directory.
   */
  @Override
  public Path toAbsolutePath() {
    // A relative path gains a leading slash, so "logs/x" becomes "/logs/x".
    return isAbsolute() ? this : new RemoteFileSystemPath(fileSystem, "/" + path);
  }

  @Override
  public Path toRealPath(LinkOption... options) {
    throw new UnsupportedOperationException();
  }

  @Override
  public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int compareTo(Path other) {
    // Plain string order: "/a/b" sorts before "/a0" because '/' precedes '0'. A path from another
    // provider throws ProviderMismatchException.
    return path.compareTo(cast(other).path);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RemoteFileSystemPath that)) {
      return false;
    }
    // "a" and "/a" differ, and paths in two file systems differ even when their strings match.
    return Objects.equals(fileSystem, that.fileSystem) && path.equals(that.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fileSystem, path);
  }

  @Override
  public String toString() {
    return path;
  }
}

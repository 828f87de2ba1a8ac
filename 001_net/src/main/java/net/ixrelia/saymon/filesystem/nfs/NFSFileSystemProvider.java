/*
 * Registers the "nfs" scheme and creates one NFSFileSystem per URI, connecting it before storing
 * it in the provider's fileSystems map. Paths from those file systems are resolved to Nfs3File
 * objects on their client, for reading through NFSByteChannel, listing through NFSDirectoryStream,
 * reading attributes and resolving links. readAttributes follows a symbolic link through
 * readSymbolicLink unless NOFOLLOW_LINKS is given, and turns a missing file into
 * NoSuchFileException carrying the full remote location.
 */
package net.ixrelia.saymon.filesystem.nfs;

import com.emc.ecs.nfsclient.nfs.NfsGetAttributes;
import com.emc.ecs.nfsclient.nfs.NfsType;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Map;
import java.util.Set;

import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemProperties;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemProvider;

public class NFSFileSystemProvider extends RemoteFileSystemProvider {

  @Override
  public String getScheme() {
    return "nfs";
  }

  @Override
  public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException {
    // Each export path is its own file system, kept under its own URI.
    uri = normalizeFilesystemUri(uri);
    NFSFileSystem fs = new NFSFileSystem(this, new RemoteFileSystemProperties(uri, env));
    // If connect throws, the file system is never registered.
    fs.connect();
    fileSystems.put(uri, fs);
    return fs;
  }

  @Override
  public SeekableByteChannel newByteChannel(final Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
    final RemoteFileSystemPath fsPath = remoteFileSystemPath(path);
    NFSFileSystem fileSystem = (NFSFileSystem) path.getFileSystem();
    Nfs3File nfsFile = new Nfs3File(fileSystem.getClient(), fsPath.path());
    // Attributes are fetched once to learn the size, and the channel keeps that size even if the
    // remote file grows afterwards.
    NFSFileAttributes fileAttrs = new NFSFileAttributes(nfsFile, nfsFile.getAttributes());
    long size = fileAttrs.size();
    return new NFSByteChannel(size, nfsFile);
  }

  @Override
  public DirectoryStream<Path> newDirectoryStream(Path path, DirectoryStream.Filter<? super Path> filter) throws IOException {
    final RemoteFileSystemPath fsPath = remoteFileSystemPath(path);
    // Relative paths are refused, with the path text as the message, because the listing is
    // resolved from the path string on the server.
    if (!fsPath.isAbsolute()) {
      throw new IllegalArgumentException(path.toString());
    }
    return new NFSDirectoryStream(fsPath, filter);
  }

  @Override
  public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
    // Only the Posix and Basic attribute types are accepted, and both get the same kind of
    // NFSFileAttributes object.
    if (type != PosixFileAttributes.class && type != BasicFileAttributes.class) {
      throw new UnsupportedOperationException();
    }
    final RemoteFileSystemPath fsPath = remoteFileSystemPath(path);
    NFSFileSystem fs = (NFSFileSystem) fsPath.getFileSystem();
    try {
      Nfs3File file = new Nfs3File(fs.getClient(), fsPath.path());
      NfsGetAttributes attrs = file.getAttributes();
      boolean followLinks = calcFollowLinks(options);
      // For a link without NOFOLLOW_LINKS, the returned attributes describe the target found by
      // readSymbolicLink, not the link itself.
      if (attrs.getType() == NfsType.NFS_LNK && followLinks) {
        RemoteFileSystemPath targetPath = (RemoteFileSystemPath) readSymbolicLink(path);
        file = new Nfs3File(fs.getClient(), targetPath.path());
        attrs = file.getAttributes();
      }
      return (A) new NFSFileAttributes(file, attrs);
    } catch (FileNotFoundException e) {
      // Adds the full remote location to the message, since the client error may lack it. A checked
      // NoSuchFileException lets the walk read a broken link as a link and skip a vanished entry.
      String message = String.format("Remote file access error - '%s%s'", fs.uri(), fsPath.path());
      throw (NoSuchFileException) new NoSuchFileException(message).initCause(e);
    }
  }

  private boolean calcFollowLinks(LinkOption[] options) {
    // Any NOFOLLOW_LINKS among the options turns following off, and an empty array follows links.
    for (int i = 0; i < options.length; i++) {
      if (LinkOption.NOFOLLOW_LINKS == options[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Path readSymbolicLink(Path link) throws IOException {
    final RemoteFileSystemPath fsPath = (RemoteFileSystemPath) link;
    NFSFileSystem fs = (NFSFileSystem) fsPath.getFileSystem();
    // The client file's followLinks resolves the link, and its path becomes a path in the same
    // file system.
    Nfs3File file = new Nfs3File(fs.getClient(), fsPath.path()).followLinks();
    return new RemoteFileSystemPath(fs, file.getPath());
  }

  @Override
  protected URI normalizeFilesystemUri(URI uri) {
    // Only an equal URI maps onto a registered file system: nfs://h/data2 or nfs://h/data/sub is
    // another mount than nfs://h/data.
    return uri;
  }

}

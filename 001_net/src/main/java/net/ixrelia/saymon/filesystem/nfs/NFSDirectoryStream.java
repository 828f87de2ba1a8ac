/*
 * Lists an NFS directory for DirectoryStream. Each iterator() call fetches the whole listing from
 * the server, turns each name into a child RemoteFileSystemPath under the directory's path and
 * keeps the entries the filter accepts, returning an iterator over that fixed list. Listing
 * failures surface as DirectoryIteratorException, and filter IOExceptions surface as
 * RuntimeException.
 */
package net.ixrelia.saymon.filesystem.nfs;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;

import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;

public class NFSDirectoryStream implements DirectoryStream<Path> {

  private final RemoteFileSystemPath path;
  private final DirectoryStream.Filter<? super Path> filter;

  NFSDirectoryStream(RemoteFileSystemPath path, DirectoryStream.Filter<? super Path> filter) {
    this.path = path;
    this.filter = filter;
  }

  @Override
  public Iterator<Path> iterator() {
    NFSFileSystem fileSystem = (NFSFileSystem) path.getFileSystem();
    try {
      Nfs3File nfsFile = new Nfs3File(fileSystem.getClient(), path.path());
      return nfsFile.list().stream().map(this::currentFileName).
          map(Path.class::cast).
          filter(this::accept).toList().iterator();
    } catch (IOException e) {
      // A failed listing is the caller's failure, not an empty directory.
      throw new DirectoryIteratorException(e);
    }
  }

  @Override
  public void close() throws IOException {

  }

  private RemoteFileSystemPath currentFileName(String filename) {
    NFSFileSystem share = (NFSFileSystem) path.getFileSystem();
    String prefix = path.path();
    // The root already ends in the separator, so "/" with "a" gives "/a", while "/logs" with "a"
    // gives "/logs/a".
    if (!"/".equals(prefix)) {
      prefix = prefix.concat(share.getSeparator());
    }
    return new RemoteFileSystemPath(path.getFileSystem(), prefix + filename);
  }

  private boolean accept(Path path) {
    try {
      // A null filter accepts every entry.
      return filter == null || filter.accept(path);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}

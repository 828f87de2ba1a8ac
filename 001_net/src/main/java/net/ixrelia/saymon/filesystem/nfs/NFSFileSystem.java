/*
 * NFS v3 file system bound to one host and export. connect creates the Nfs3 client from the
 * properties' host and mount point with Unix credentials, and getClient hands that client to the
 * provider, channels and directory streams, throwing IllegalStateException before connect. Paths
 * use "/" and the single root is "/". close is overridden to do nothing, and isOpen always returns
 * true.
 */
package net.ixrelia.saymon.filesystem.nfs;

import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import net.ixrelia.saymon.filesystem.base.FileSystemUtils;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystem;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemProperties;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemProvider;

public class NFSFileSystem extends RemoteFileSystem {

  private Nfs3 client;

  NFSFileSystem(RemoteFileSystemProvider provider, RemoteFileSystemProperties props) {
    super(provider, props);
  }

  public void connect() throws IOException {
    // The provider calls this right after construction and before registering the instance.
    client = new Nfs3(props.host(), props.mountPoint(), new CredentialUnix(), 10);
  }

  public Nfs3 getClient() {
    ensureClient();
    return client;
  }

  private void ensureClient() throws IllegalStateException {
    if (client == null) {
      throw new IllegalStateException("Client IS NULL");
    }
  }

  @Override
  public void close() throws IOException {
  }

  @Override
  public boolean isOpen() {
    return true;
  }

  @Override
  public String getSeparator() {
    return FileSystemUtils.UNIX_SEPARATOR;
  }

  @Override
  public Iterable<Path> getRootDirectories() {
    return Set.of(new RemoteFileSystemPath(this, getSeparator()));
  }

  @Override
  public Path getPath(String first, String... more) {
    // The more segments are joined to first by the separator.
    return new RemoteFileSystemPath(this, more.length == 0 ? first : first + getSeparator() + String.join(getSeparator(), more));
  }

}

/*
 * Read-only channel over an NFS v3 file. The base class keeps position and size, and each read
 * asks the client for length bytes at the current position, written into the array from offset 0.
 * Client IOExceptions are rethrown unchecked as RemoteFileSystemException, and close does nothing.
 */
package net.ixrelia.saymon.filesystem.nfs;

import com.emc.ecs.nfsclient.nfs.NfsReadResponse;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;

import java.io.IOException;

import net.ixrelia.saymon.filesystem.base.BaseSeekableByteChannel;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemException;

class NFSByteChannel extends BaseSeekableByteChannel {
  private final Nfs3File file;

  NFSByteChannel(long size, Nfs3File file) {
    super(size);
    this.file = file;
  }

  @Override
  protected int read(byte[] buffer, int length) {
    try {
      NfsReadResponse response = file.read(position, length, buffer, 0);
      return response.getBytesRead();
    } catch (IOException e) {
      throw new RemoteFileSystemException(e);
    }
  }

  @Override
  public boolean isOpen() {
    return file != null;
  }

  @Override
  public void close() throws IOException {
  }
}

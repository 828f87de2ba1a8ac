package net.ixrelia.saymon.filesystem.nfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.spi.FileSystemProvider;
import java.util.Set;

import net.ixrelia.saymon.filesystem.base.BaseSeekableByteChannel;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemProperties;
import net.ixrelia.saymon.filesystem.smb.SMBFileSystemProvider;

import org.junit.jupiter.api.Test;

class NFSFileSystemProviderTest {

  @Test
  void providersAreInstalledAndKeepFileSystemsByTheirExactUri() {
    // FileSystems finds the providers only through META-INF/services
    assertEquals(Set.of(NFSFileSystemProvider.class, SMBFileSystemProvider.class), Set.copyOf(FileSystemProvider.installedProviders()
        .stream().filter(p -> p.getClass().getPackageName().startsWith("net.ixrelia")).map(Object::getClass).toList()));

    // The file system is registered under exactly this URI.
    URI data = URI.create("nfs://h/data");
    NFSFileSystem[] fs = new NFSFileSystem[1];
    // The anonymous subclass lets the initializer reach the fileSystems map. The array lets the
    // instance escape the initializer.
    var provider = new NFSFileSystemProvider() {{
        fs[0] = new NFSFileSystem(this, RemoteFileSystemProperties.create(data.toString()));
        fileSystems.put(data, fs[0]);
      }};
    assertSame(fs[0], provider.getFileSystem(data));
    // another export, or a directory below one, is another mount and must not walk /data
    assertThrows(FileSystemNotFoundException.class, () -> provider.getFileSystem(URI.create("nfs://h/data2")));
    assertThrows(FileSystemNotFoundException.class, () -> provider.getFileSystem(URI.create("nfs://h/data/sub")));

    // the walk follows links and compares paths of any file system
    assertFalse(provider.isSameFile(new RemoteFileSystemPath(fs[0], "/a"), Path.of("/a")));
  }

  @Test
  void remoteChannelReadsFarFromTheEndOfAFileOver2GiB() throws Exception {
    // 3L << 30 is 3 GiB, which is more than Integer.MAX_VALUE, so sizes and positions must be
    // handled as long.
    var channel = new BaseSeekableByteChannel(3L << 30) {
      @Override
      protected int read(byte[] buffer, int length) {
        // This reports every requested byte as read without filling the buffer.
        return length;
      }

      @Override
      public boolean isOpen() {
        return true;
      }

      @Override
      public void close() {
      }
    };
    // A fresh channel reads 3 GiB before its end, and the full 16 bytes must come back.
    assertEquals(16, channel.read(ByteBuffer.allocate(16)));
  }
}

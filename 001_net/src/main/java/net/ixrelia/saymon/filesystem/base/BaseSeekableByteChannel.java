/*
 * Adapts a fixed-size, read-only source to SeekableByteChannel. read(ByteBuffer) clamps the
 * request to the bytes left before size, has the subclass's read(byte[], int) fill a temporary
 * array from the current position, copies what came back into the buffer and advances position by
 * that count. Writes and truncation throw UnsupportedOperationException.
 */
package net.ixrelia.saymon.filesystem.base;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public abstract class BaseSeekableByteChannel implements SeekableByteChannel {
  protected long position = 0;
  protected long size;

  public BaseSeekableByteChannel(long size) {
    this.size = size;
  }

  @Override
  public int read(ByteBuffer dst) throws IOException {
    if (size == position) {
      return -1;
    }
    // The remainder is narrowed only after the min, so a remainder above Integer.MAX_VALUE
    // yields the buffer's room.
    long remainingInFile = size - position;
    int length = (int) Math.min(dst.remaining(), remainingInFile);

    byte[] ba = new byte[length];

    // The subclass reads at the current position. Position moves only by the count it reports, so
    // a zero or negative result leaves position unchanged and is returned to the caller as is.
    int readSize = read(ba, length);

    if (readSize > 0) {
      dst.put(ba, 0, readSize);
      position += readSize;
    }

    return readSize;
  }

  /**
   * Called with a fresh array of exactly length bytes; the result is the number of bytes placed
   * from index 0.
   */
  protected abstract int read(final byte[] buffer, final int length);

  @Override
  public long position() throws IOException {
    return position;
  }

  @Override
  public SeekableByteChannel position(long newPosition) throws IOException {
    position = newPosition;
    return this;
  }

  @Override
  public long size() throws IOException {
    return size;
  }

  @Override
  public int write(ByteBuffer src) throws IOException {
    throw new UnsupportedOperationException("Read only FileSystem");
  }

  @Override
  public SeekableByteChannel truncate(long size) throws IOException {
    throw new UnsupportedOperationException("Read only FileSystem");
  }
}

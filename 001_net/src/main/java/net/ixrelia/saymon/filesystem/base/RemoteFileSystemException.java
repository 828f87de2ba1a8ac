/*
 * Unchecked exception that the NFS classes use to rethrow client IOExceptions and attribute lookup
 * failures from methods that cannot declare checked exceptions.
 */
package net.ixrelia.saymon.filesystem.base;

public class RemoteFileSystemException extends RuntimeException {
  public RemoteFileSystemException(String message) {
    super(message);
  }

  public RemoteFileSystemException(String message, Throwable cause) {
    super(message, cause);
  }

  public RemoteFileSystemException(Throwable cause) {
    super(cause);
  }
}

package net.ixrelia.saymon.filesystem.base;

/**
 * Credentials for a remote file system, taken from a task's authentication; a null username means
 * anonymous (guest) access.
 */
public record FileSystemAuth(String username, String password, String domain) {

  private static final FileSystemAuth ANONYMOUS = new FileSystemAuth(null, null, null);

  public static FileSystemAuth anonymous() {
    return ANONYMOUS;
  }

  public boolean isAnonymous() {
    // A blank username counts as anonymous too, whatever the password holds.
    return username == null || username.isBlank();
  }

  @Override
  public String toString() {
    // The password is never printed.
    return "FileSystemAuth{username=" + username + ", domain=" + domain + '}';
  }
}

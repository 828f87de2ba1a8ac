/*
 * Immutable description of a remote mount: scheme, credentials, host, port and mount point, built
 * from a URI and an environment map. The auth comes from the env entry "auth" when present and is
 * otherwise anonymous, and user info in the URI is rejected. toURI rebuilds the mount URI with the
 * mount point as its path, and toServerURI keeps only scheme, host and port. equals and hashCode
 * cover all five fields, so the value can serve as a file system's identity.
 */
package net.ixrelia.saymon.filesystem.base;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public final class RemoteFileSystemProperties {
  private final String scheme;
  private final FileSystemAuth auth;
  private final String host;
  private final int port;
  private final String mountPoint;

  public String mountPoint() {
    return mountPoint;
  }

  public String scheme() {
    return scheme;
  }

  public FileSystemAuth auth() {
    return auth;
  }

  public String host() {
    return host;
  }

  public int port() {
    return port;
  }

  private RemoteFileSystemProperties(String scheme, FileSystemAuth auth, String host, int port, String mountPoint) {
    this.scheme = scheme;
    this.auth = auth;
    this.host = host;
    this.port = port;
    this.mountPoint = mountPoint;
  }

  public RemoteFileSystemProperties(URI uri, Map<String, ?> env) {
    // The path, which URI has already decoded, becomes the mount point; port is -1 when the URI
    // has none.
    this(uri.getScheme(), createAuth(env), uri.getHost(), uri.getPort(), uri.getPath());
    if (uri.getRawUserInfo() != null) { // user:password@host
      throw new IllegalArgumentException("RemoteFileSystem URI cannot contains user info for security reasons!");
    }
  }

  private static FileSystemAuth createAuth(Map<String, ?> env) {
    // An "auth" key mapped to null or to any other type fails instead of falling back to
    // anonymous.
    if (env.containsKey("auth")) {
      Object providedAuth = env.get("auth");
      if (providedAuth instanceof FileSystemAuth) {
        return (FileSystemAuth) providedAuth;
      } else {
        throw new IllegalArgumentException("Provided auth MUST be instance of " + FileSystemAuth.class.getName());
      }
    }
    return FileSystemAuth.anonymous();
  }

  public static RemoteFileSystemProperties create(String uri) {
    return new RemoteFileSystemProperties(URI.create(uri), Collections.emptyMap());
  }

  public URI toURI() {
    // URI quotes the decoded mount point, so a share or export name may hold a space; a null
    // mount point leaves the path out.
    try {
      return new URI(scheme, null, host, port, mountPoint, null, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public URI toServerURI() {
    StringBuilder sb = new StringBuilder();
    sb.append(scheme).append("://").append(host);
    if (port > 0) {
      sb.append(':').append(port);
    }
    return URI.create(sb.toString());
  }

  @Override
  public String toString() {
    // Only the username is taken from auth.
    return "RemoteFileSystemProperties{" +
        "scheme='" + scheme + '\'' +
        ", username=" + auth.username() +
        ", host='" + host + '\'' +
        ", port='" + port + '\'' +
        ", mountPoint='" + mountPoint + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RemoteFileSystemProperties that = (RemoteFileSystemProperties) o;
    return port == that.port && Objects.equals(scheme, that.scheme) && Objects.equals(auth, that.auth) && Objects.equals(host, that.host) && Objects.equals(mountPoint, that.mountPoint);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scheme, auth, host, port, mountPoint);
  }
}

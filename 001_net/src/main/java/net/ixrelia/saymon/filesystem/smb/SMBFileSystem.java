/*
 * Holds one authenticated connection to a single SMB disk share, opened while the file system is
 * constructed. The provider, directory streams and channels reach it through getDiskShare. The
 * client must exist before the share connects, since connectShare uses it, and closing the file
 * system closes that client. Paths are plain strings joined with "/", and two instances are equal
 * when their provider and disk share are equal.
 */
package net.ixrelia.saymon.filesystem.smb;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import net.ixrelia.saymon.filesystem.base.FileSystemAuth;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystem;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMBFileSystem extends RemoteFileSystem {

    private static final Logger log = LoggerFactory.getLogger(SMBFileSystem.class);

    private final SMBClient smbClient;

    private final DiskShare diskShare;

    SMBFileSystem(SMBFileSystemProvider provider, RemoteFileSystemProperties properties) {
        super(provider, properties);
        log.debug("Create FS {}", properties);
        smbClient = createClient();
        diskShare = connectShare();
    }

    private SMBClient createClient() {
        // Client requests time out after three minutes, and the socket timeout of zero means reads
        // on the socket never time out.
        var config = SmbConfig.builder()
                .withTimeout(3, TimeUnit.MINUTES)
                .withSoTimeout(0, TimeUnit.MINUTES)
                .build();

        return new SMBClient(config);
    }

    @SneakyThrows
    private DiskShare connectShare() {
        var host = props.host();
        var port = props.port();
        // The mount point is expected to start with "/", so "/share" yields the share name
        // "share".
        var mountPoint = props.mountPoint().substring(1); // remove directory separator
        var authCtx = authenticationContext(props.auth());

        // A non-positive port falls back to the client's default SMB port; a failed logon or share
        // closes the client with its connection.
        try {
            Connection connection = port > 0 ? smbClient.connect(host, port) : smbClient.connect(host);
            Session session = connection.authenticate(authCtx);

            return (DiskShare) session.connectShare(mountPoint);
        } catch (Exception e) {
            smbClient.close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        super.close();

        // The client is closed even when the share is already disconnected, so its connections
        // do not stay open.
        log.debug("Close FS {}", this);
        smbClient.close();
    }

    @Override
    public boolean isOpen() {
        // A null or disconnected share reports the file system as closed.
        return Optional.ofNullable(diskShare).map(Share::isConnected).orElse(false);
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public Iterable<Path> getRootDirectories() {
        // There is one root, the separator itself.
        return Set.of(new RemoteFileSystemPath(this, getSeparator()));
    }

    /**
     * getPath("a", "b", "c") becomes "a/b/c", and with no further segments the first is used
     * unchanged.
     */
    @Override
    public Path getPath(String first, String... more) {
        // Further segments are joined to the first by the separator.
        return new RemoteFileSystemPath(this, more.length == 0 ? first : first + getSeparator() + String.join(getSeparator(), more));
    }

    /**
     * The provider and directory stream use this accessor for every share operation.
     */
    DiskShare getDiskShare() {
        return diskShare;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMBFileSystem that = (SMBFileSystem) o;
        // Equality rests on the provider and share, the same fields hashCode uses.
        return Objects.equals(provider(), that.provider()) && Objects.equals(diskShare, that.diskShare);
    }

    @Override
    public int hashCode() {
        return Objects.hash(provider(), diskShare);
    }

    /**
     * Anonymous access logs on as guest; otherwise the username and domain pass through with the
     * password as characters.
     */
    static AuthenticationContext authenticationContext(FileSystemAuth auth) {
        if (auth.isAnonymous()) {
            return AuthenticationContext.guest();
        } else {
            var pass = Optional.ofNullable(auth.password())
                    .map(String::toCharArray)
                    .orElse(new char[0]); // empty password instead of null

            return new AuthenticationContext(
                    auth.username(),
                    pass,
                    auth.domain()
            );
        }
    }
}

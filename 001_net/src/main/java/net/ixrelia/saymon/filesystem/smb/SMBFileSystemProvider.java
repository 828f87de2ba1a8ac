/*
 * Serves the "smb" scheme by mapping file-system calls onto the disk share of each SMBFileSystem.
 * newFileSystem reduces the URI to host, port and share name, then connects and records the file
 * system. The other operations reach the share through the path's own file system. Files open for
 * shared reading, and attributes come from one server information call per path.
 */
package net.ixrelia.saymon.filesystem.smb;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemProperties;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMBFileSystemProvider extends RemoteFileSystemProvider {

    private static final Logger log = LoggerFactory.getLogger(SMBFileSystemProvider.class);

    @Override
    public String getScheme() {
        return "smb";
    }

    @Override
    public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException {

        // keep only the share name as the URI path
        uri = normalizeFilesystemUri(uri);

        var properties = new RemoteFileSystemProperties(uri, env);
        var fs = new SMBFileSystem(this, properties);
        // The file system is connected before it is recorded, so a failed connect registers
        // nothing.
        fileSystems.put(properties.toURI(), fs);

        return fs;
    }

    @Override
    public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
        var fsPath = remoteFileSystemPath(path);
        var diskShare = diskShare(path);

        // The open asks only for read-data access and lets other handles read at the same time.
        // FILE_OPEN fails on a missing file rather than creating it, and random access hints at
        // non-sequential reads.
        DiskEntry diskEntry = diskShare.open(fsPath.path(),
                Set.of(AccessMask.FILE_READ_DATA),
                Set.of(FileAttributes.FILE_ATTRIBUTE_READONLY),
                Set.of(SMB2ShareAccess.FILE_SHARE_READ),
                SMB2CreateDisposition.FILE_OPEN,
                Set.of(SMB2CreateOptions.FILE_RANDOM_ACCESS)
        );

        // The path must name a file, since the entry is cast to File.
        File fileEntry = (File) diskEntry;

        // Size is fetched by a separate attribute call after the open; if that call fails no
        // channel is made.
        PosixFileAttributes fileAttrs = readAttributes(path, PosixFileAttributes.class);
        var size = fileAttrs.size();

        return new SMBByteChannel(size, fileEntry);
    }

    @Override
    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) {
        var smbPath = remoteFileSystemPath(dir);
        // Relative paths are rejected because the listing uses the path string directly as the
        // share location.
        if (!smbPath.isAbsolute()) throw new IllegalArgumentException(dir.toString());

        return new SMBDirectoryStream(smbPath, filter);
    }

    @Override
    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
        // Any failure, including a missing entry, is logged and rethrown as an IOException
        // carrying the original message and cause.
        try {
            var smbPath = remoteFileSystemPath(path).path();
            FileAllInformation info = diskShare(path).getFileInformation(smbPath);
            // The cast is unchecked: whatever type is asked for, the result is an
            // SMBFileAttributes.
            return (A) new SMBFileAttributes(info);
        } catch (Exception e) {
            log.warn("Error on directory {} {}", path, e.getMessage());

            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    protected URI normalizeFilesystemUri(URI uri) {
        var properties = new RemoteFileSystemProperties(uri, Collections.emptyMap());

        // A mount point starting with a slash leaves an empty first token, so "/share/dir" gives
        // "", "share", "dir" and the share is the second token. Only the share name survives.
        String[] pathTokens = properties.mountPoint().split("/");

        // URI quotes the decoded share name, as toURI does for the registered file system.
        try {
            return new URI(properties.scheme(), null, properties.host(), properties.port(),
                    "/".concat(pathTokens[0].isBlank() ? pathTokens[1] : pathTokens[0]), null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static DiskShare diskShare(Path path) {
        // A path whose file system is not an SMBFileSystem fails the cast here.
        return ((SMBFileSystem) remoteFileSystemPath(path).getFileSystem()).getDiskShare();
    }
}

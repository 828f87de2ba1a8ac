/*
 * Opens SMB and NFS java.nio file systems by finding an installed provider of the requested class.
 * SMB calls always create a new file system with the caller's credentials. NFS calls are anonymous
 * and reuse the file system already open for the URI, creating it on first use. Creation is
 * serialised on one lock, so concurrent NFS callers cannot both create a file system for the same
 * URI.
 */
package net.ixrelia.saymon.filesystem;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.spi.FileSystemProvider;
import java.util.List;
import java.util.Map;

import net.ixrelia.saymon.filesystem.base.FileSystemAuth;
import net.ixrelia.saymon.filesystem.nfs.NFSFileSystem;
import net.ixrelia.saymon.filesystem.nfs.NFSFileSystemProvider;
import net.ixrelia.saymon.filesystem.smb.SMBFileSystem;
import net.ixrelia.saymon.filesystem.smb.SMBFileSystemProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileSystems {
    public static final String SMBFS_SCHEME = "smb";
    public static final String NFS_SCHEME = "nfs";
    /**
     * Key in the environment map under which the FileSystemAuth is handed to the provider.
     */
    public static final String ENV_AUTH_KEY = "auth";

    private static final Logger log = LoggerFactory.getLogger(FileSystems.class);

    private static final Object monitor = new Object();

    private FileSystems() {

    }


    /**
     * A new SMB file system each time: its task closes it when done, which must not end the walk of
     * another task on the same share (nor lend that task's logon to one with other credentials).
     */
    public static SMBFileSystem samba(URI uri, FileSystemAuth auth) {
        return createInternal(uri, auth, SMBFileSystemProvider.class, SMBFS_SCHEME, false);
    }

    public static NFSFileSystem nfs(URI uri) {
        // Reuse fits here because every NFS file system is opened with the same anonymous auth.
        return createInternal(uri, FileSystemAuth.anonymous(), NFSFileSystemProvider.class, NFS_SCHEME, true);
    }


    private static <T extends FileSystem> T createInternal(
            URI uri, FileSystemAuth auth,
            Class<? extends FileSystemProvider> cls, String scheme, boolean reuse) {

        List<FileSystemProvider> list = FileSystemProvider.installedProviders();
        for (FileSystemProvider p : list) {
            // Providers of other classes are skipped; the first instance of cls decides the
            // outcome.
            if (!cls.isInstance(p))
                continue;

            try {
                if (!scheme.equals(p.getScheme())) {
                    // A matching provider with another scheme is rejected rather than skipped.
                    // This exception is not an IOException, so it reaches the caller unwrapped.
                    throw new IllegalArgumentException("Invalid scheme " + p.getScheme());
                }

                synchronized (monitor) {
                    // Map.of rejects a null value, so a null auth fails here with
                    // NullPointerException.
                    return reuse ? getOrCreateFilesystem(p, uri, auth) : (T) p.newFileSystem(uri, Map.of(ENV_AUTH_KEY, auth));
                }
            } catch (IOException e) {
                // Wraps provider IOExceptions so callers need not declare them.
                throw new RuntimeException(e);
            }
        }
        // Reached only when no installed provider is an instance of cls.
        throw new FileSystemNotFoundException("Filesystem error " + uri);
    }


    private static <T extends FileSystem> T getOrCreateFilesystem(
            FileSystemProvider p, URI uri, FileSystemAuth auth) throws IOException {
        FileSystem fs;
        try {
            // getFileSystem throws FileSystemNotFoundException when nothing is open for the URI,
            // and that exception is the signal to create one.
            fs = p.getFileSystem(uri);
        } catch (FileSystemNotFoundException e) {
            fs = p.newFileSystem(uri, Map.of(ENV_AUTH_KEY, auth));

            log.info("Create FileSystem '{}'", uri);
        }
        return (T) fs;
    }

}

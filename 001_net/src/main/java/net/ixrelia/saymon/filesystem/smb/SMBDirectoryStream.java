/*
 * Lists one remote directory on the path's SMB share in a single call. Each entry becomes a child
 * path under that directory and is kept only if the optional filter accepts it. The whole listing
 * is built eagerly when iterator() is called, so close has nothing to release.
 */
package net.ixrelia.saymon.filesystem.smb;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMBDirectoryStream implements DirectoryStream<Path> {
    private static final Logger log = LoggerFactory.getLogger(SMBDirectoryStream.class);

    private final RemoteFileSystemPath path;
    private final Filter<? super Path> filter;

    SMBDirectoryStream(RemoteFileSystemPath path, Filter<? super Path> filter) {
        this.path = path;
        this.filter = filter;
    }

    @Override
    public Iterator<Path> iterator() {
        // Any failure is logged and gives an empty iterator instead of an exception. This covers
        // the listing call and a filter IOException that accept wraps.
        try {
            SMBFileSystem smbFs = (SMBFileSystem) path.getFileSystem();
            List<FileIdBothDirectoryInformation> list = smbFs.getDiskShare().list(path.path());

            return list
                    .stream()
                    .filter(info -> !(info.getFileName().equals(".") || info.getFileName().equals("..")))
                    .map(this::currentFileName)
                    .map(Path.class::cast)
                    .filter(this::accept)
                    .toList()
                    .iterator();
        } catch (Exception e) {
            log.warn("Error on directory {} {}", path, e.getMessage());
            return Collections.emptyIterator();
        }

    }

    @Override
    public void close() throws IOException {
        // do nothing, list() operation is finished
    }

    private RemoteFileSystemPath currentFileName(FileIdBothDirectoryInformation info) {
        SMBFileSystem share = (SMBFileSystem) path.getFileSystem();

        String prefix = path.path();
        // The root already ends in the separator, so "/" with "docs" gives "/docs" while "/a"
        // gives "/a/docs".
        if (!"/".equals(prefix)) prefix = prefix.concat(share.getSeparator());

        return new RemoteFileSystemPath(path.getFileSystem(), prefix + info.getFileName());
    }

    private boolean accept(Path path) {
        try {
            // A null filter accepts every entry.
            return filter == null || filter.accept(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

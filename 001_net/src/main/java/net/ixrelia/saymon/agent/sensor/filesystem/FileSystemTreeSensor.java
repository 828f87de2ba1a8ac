/*
 * Produces one sensor run over a file or directory tree and returns readings keyed by path in
 * sorted order. It opens the local or a remote (smb/nfs) file system, expands date placeholders in
 * the start path, and looks at what that path is. For a regular file it can look up the number of
 * a line matching a mask. For a directory it walks the tree with a visitor that counts regular
 * files, their total size and path-mask matches, and optionally lists the first 100 of them. The
 * opened file system is always closed before the method returns or throws.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.filesystem.base.FileSystemAuth;
import net.ixrelia.saymon.filesystem.base.FileSystemUtils;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystem;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemTreeSensor implements Sensor {
    private static final Logger log = LoggerFactory.getLogger(FileSystemTreeSensor.class);


    /**
     * Supplies every setting for the run; it is read on each getReadings call and never changed.
     */
    private final FileSystemTreeRequest payload;

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(FileSystemReadings.class));
    }

    @Override
    public Map<String, FileSystemReadings> getReadings() throws SensorException {
        Map<String, FileSystemReadings> result = new TreeMap<>();
        // Holds the opened file system so the finally block can close it even when building the
        // start path or reading attributes fails; it stays null if opening throws.
        AtomicReference<FileSystem> ref = new AtomicReference<>(null);
        try {
            final FileSystem fs = createFileSystem(payload.getFileSystemPath(), payload.getAuth());
            ref.set(fs);
            final Path startPath = createStartPath(fs, payload.getPath());
            final FileSystemReadings.FileSystemItem item = createItem(startPath);
            final FileSystemReadings reading = new FileSystemReadings(item);
            // The start item is always the first entry; because the map is a TreeMap, all keys,
            // including files added later, come back in string order.
            result.put(item.fsPath().toString(), reading);
            if (item.attrs().isRegularFile()) {
                // The line search runs only for a non-blank mask, and a limit of 0 is passed on as
                // Integer.MAX_VALUE; when a line is found, its number is stored on the start
                // item's reading.
                if ((null != payload.getLineMask()) && !payload.getLineMask().isBlank()) {
                    final Optional<FileSystemUtils.FoundLine> optionalFoundLine = FileSystemUtils.searchInFile(
                            item.fsPath(),
                            payload.getLineMask(),
                            (payload.getLineMaskLimit() == 0) ? Integer.MAX_VALUE : payload.getLineMaskLimit(),
                            payload.getFileCharset()
                    );
                    optionalFoundLine.ifPresent(foundLine -> {
                        reading.lineMaskNumber(foundLine.lineNumber());
                        log.debug("Found line: {}", foundLine);
                    });
                }
            } else if (item.attrs().isDirectory()) {
                // walkFileTree counts the start directory as depth 0, so a requested depth of 1
                // becomes a maximum of 2 and reaches files inside the start's immediate
                // subdirectories. Directories found at the maximum depth reach visitFile as
                // non-regular entries and are skipped there. -1 means no limit.
                final int walkDepth = (payload.getWalkDepth() == -1) ? Integer.MAX_VALUE : 1 + payload.getWalkDepth();
                String pathMask = Optional.ofNullable(payload.getPathMask())
                        .map(pm -> normalizePathMask(startPath, pm))
                        .orElse(null);
                FileVisitor visitor = new FileVisitor(pathMask, payload.isFullList());
                // With FOLLOW_LINKS, linked directories are entered; a link cycle is reported
                // through visitFileFailed as a FileSystemLoopException and the walk goes on.
                Files.walkFileTree(startPath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), walkDepth, visitor);
                reading.fileCount(visitor.fileCount);
                reading.pathMaskCount(visitor.pathMaskCount);
                reading.size(visitor.totalSize);
                // The directory reading carries the totals, and the listed files are added under
                // their own path keys next to it.
                result.putAll(visitor.getFullMap());
            } else {
                throw new SensorException(
                        String.format("Unsupported path (not File or Directory) %s", startPath)
                );
            }
            return result;
        } catch (IOException e) {
            // Only IOExceptions are wrapped here; the IllegalArgumentException for an unknown
            // scheme propagates as is.
            throw new SensorException(e);
        } finally {
            final FileSystem fs = ref.get();
            if (fs != null) {
                // Close failures are ignored, including the UnsupportedOperationException that the
                // default local file system throws on close.
                try {
                    fs.close();
                } catch (Exception ignored) {
                }
            }
            ref.set(null);
        }
    }

    private static String resolveDatePattern(String source) {
        // Placeholders are filled from the current time in the system default zone, so the same
        // request can point at a different path on each run.
        final Temporal now = Instant.now().atZone(ZoneId.systemDefault());
        return UnixDatePattern.replace(source, now);
    }

    private static FileSystemReadings.FileSystemItem createItem(Path path) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            // For a link, the item keeps the link's own path but carries the target's attributes,
            // so the file and directory checks in getReadings apply to the target.
            if (attrs.isSymbolicLink()) {
                Path targetPath = Files.readSymbolicLink(path);
                attrs = Files.readAttributes(targetPath, BasicFileAttributes.class);
            }
            return new FileSystemReadings.FileSystemItem(path, attrs);
        } catch (IOException e) {
            throw new SensorException(e);
        }
    }


    private static FileSystem createFileSystem(String fsPath, Authentication auth) {
        if (fsPath == null) {
            return FileSystems.getDefault();
        }
        // Credentials are passed only when the request requires authorization; smb receives them,
        // nfs does not. SMB logs on with NTLM whatever the task's type, so "DOMAIN\name" is split.
        final Authentication ntlm = Authentication.copy(auth, Authentication.Type.NTLM);
        final FileSystemAuth fsAuth = auth.requireAuthorization()
                ? new FileSystemAuth(ntlm.getUsername(), ntlm.getSecret(), ntlm.getDomain())
                : FileSystemAuth.anonymous();
        // A location with no scheme leaves scheme null, and switching on a null string throws
        // NullPointerException.
        final URI uri = URI.create(fsPath);
        String scheme = uri.getScheme();

        final RemoteFileSystem system;
        // Only smb receives the credentials built above; nfs is opened from the URI alone.
        switch (scheme) {
            case "smb":
                system = net.ixrelia.saymon.filesystem.FileSystems.samba(uri, fsAuth);
                break;
            case "nfs":
                system = net.ixrelia.saymon.filesystem.FileSystems.nfs(uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown filesystem " + scheme);
        }
        return system;
    }

    private static Path createStartPath(FileSystem fs, String path) {
        // Remote paths are normalized with forward slashes and keep any trailing separator, e.g.
        // "/a/b/../c/" becomes "/a/c/". Local paths drop the trailing separator, giving "/a/c".
        path = resolveDatePattern(path);
        if (fs instanceof RemoteFileSystem remoteFileSystem) {
            path = FilenameUtils.normalize(path, true);
            return new RemoteFileSystemPath(remoteFileSystem, path);
        }
        return Path.of(FilenameUtils.normalizeNoEndSeparator(path));
    }

    private static String normalizePathMask(Path startPath, String pathMask) {
        // The mask is date-expanded and normalized to the system separator, then made to join the
        // start path with exactly one separator, so the glob is an absolute pattern rooted at the
        // start directory.
        pathMask = FilenameUtils.normalize(resolveDatePattern(pathMask));
        final String separator = String.valueOf(File.separatorChar);

        if (startPath.endsWith(separator) && pathMask.startsWith(separator)) {
            pathMask = pathMask.substring(1);
        }
        if (!startPath.endsWith(separator) && !pathMask.startsWith(separator)) {
            pathMask = separator.concat(pathMask);
        }
        // backslashes are escape characters in glob patterns; the start path is taken literally, so
        // its glob characters are escaped as well
        pathMask = pathMask.replaceAll("\\\\", "\\\\\\\\");
        // Escaping glob metacharacters in the start path makes it match literally; for example a
        // start "/data[1]" becomes "/data\[1\]", so its brackets are not read as a character
        // class.
        pathMask = startPath.toString().replaceAll("[\\\\*?\\[\\]{}]", "\\\\$0").concat(pathMask);
        return pathMask;
    }


    public FileSystemTreeSensor(FileSystemTreeRequest payload) {
        this.payload = payload;
    }

    /**
     * Collects the directory walk's results in fields that getReadings reads directly once
     * walkFileTree returns. Every regular file counts toward fileCount and totalSize whether or
     * not it matches the mask, and only matches count toward pathMaskCount.
     */
    private static class FileVisitor extends SimpleFileVisitor<Path> {
        private static final int FULL_LIST_LIMIT = 100;
        private final boolean isFullList;
        private final List<FileSystemReadings> fullList = new LinkedList<>();
        private final PathMatcher matcher;
        private long fileCount;
        private long pathMaskCount;
        private long totalSize;

        private FileVisitor(String pathMask, boolean isFullList) {
            if (pathMask != null && !pathMask.isEmpty()) {
                // The matcher comes from the default local file system even on remote walks, which
                // is why visitFile tests a Path.of of the file's normalized string rather than the
                // remote path itself.
                this.matcher = FileSystems.getDefault().getPathMatcher("glob:".concat(pathMask));
                log.debug("Normalized pathMask:{} matcher:{}", pathMask, matcher);
            } else {
                this.matcher = null;
            }
            this.isFullList = isFullList;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            log.trace("File: {}, attrs={}", file, attrs);
            // Non-regular entries, such as directories at the depth limit, are neither counted nor
            // listed.
            if (!attrs.isRegularFile()) {
                return FileVisitResult.CONTINUE;
            }
            this.totalSize += attrs.size();
            this.fileCount++;
            FileSystemReadings r = null;
            // Without a mask every regular file qualifies for the list; with a mask only matching
            // files do.
            if (matcher != null) {
                String normalizedFile = FilenameUtils.normalize(file.toString());
                boolean matches = matcher.matches(Path.of(normalizedFile));
                if (log.isTraceEnabled()) {
                    log.trace("file:{} matcher:{} matches:{}", normalizedFile, matcher, matches);
                }
                if (matches) {
                    this.pathMaskCount++;
                    r = new FileSystemReadings(new FileSystemReadings.FileSystemItem(file, attrs));
                }
            } else {
                r = new FileSystemReadings(new FileSystemReadings.FileSystemItem(file, attrs));
            }
            // Only the first 100 qualifying files in visit order are kept, while the counters keep
            // growing past that.
            if (isFullList && (r != null) && (fullList.size() < FULL_LIST_LIMIT)) {
                fullList.add(r);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException ex) {
            // An unreadable entry is only logged; the walk goes on, and the entry is left out of
            // every count.
            log.warn(ex.getMessage());
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException ex) {
            // A directory whose listing failed (remote file systems list while iterating) is
            // skipped like an unreadable entry.
            return ex == null ? FileVisitResult.CONTINUE : visitFileFailed(dir, ex);
        }

        /**
         * Keyed by file path and sorted; more qualifying files than the limit add one marker row
         * saying the list was truncated.
         */
        private Map<String, FileSystemReadings> getFullMap() {
            final Map<String, FileSystemReadings> fullMap = new TreeMap<>();
            fullList.forEach(r -> fullMap.put(r.filePath(), r));
            // The marker is added only when the list is full and more files qualified than it
            // holds. For example, with no mask, 250 regular files and full listing on, 100 rows
            // are kept, and since 250 is greater than 100 a row keyed "Truncated to 100 rows..."
            // is added. Exactly 100 qualifying files add no marker.
            if (fullMap.size() == FULL_LIST_LIMIT && (matcher != null ? pathMaskCount : fileCount) > FULL_LIST_LIMIT) {
                String m = String.format("Truncated to %d rows...", FULL_LIST_LIMIT);
                fullMap.put(
                        m,
                        new FileSystemReadings(m, FULL_LIST_LIMIT)
                );
            }
            return fullMap;
        }
    }

}

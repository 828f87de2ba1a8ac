/*
 * Walks a path recursively and returns a map keyed by absolute path. A text file maps to its UTF-8
 * content, a binary file to a one-element list holding its MD5 and MIME type, and a directory to a
 * map merged from its children. An instance keeps a running count of text bytes against a limit
 * and the newest modification time it has seen, so it serves a single walk;
 * ConfigurationFileSensor creates a new one for each reading.
 */
package net.ixrelia.saymon.agent.sensor.config;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.ixrelia.saymon.agent.fs.MimeTypeDetector;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PathReader {
    private static final Set<String> TEXT_FILE_TYPES = ImmutableSet.<String>builder()
            .add("application/x-sh")
            .add("application/x-csh")
            .add("application/x-shellscript")
            .add("application/xml-dtd")
            .add("application/ecmascript")
            .add("application/emma+xml")
            .add("application/javascript")
            .add("application/json")
            .add("application/mathml+xml")
            .add("application/xv+xml")
            .add("application/pskc+xml")
            .add("application/pls+xml")
            .add("application/rss+xml")
            .add("application/atom+xml")
            .add("image/svg+xml")
            .add("application/wsdl+xml")
            .add("application/xhtml+xml")
            .add("application/xml")
            .add("application/xslt+xml")
            .add("application/x-perl")
            .add("application/x-python")
            .add("application/x-php")
            .build();
    private static final Logger log = LoggerFactory.getLogger(PathReader.class);
    private final long byteLimit;
    /**
     * Sum of file.length() over the text files read so far; binary files add nothing.
     */
    private long byteCount;
    private final MimeTypeDetector mimeTypeDetector = new MimeTypeDetector();
    private long modificationTimestamp;

    PathReader(final long byteLimit) {
        this.byteLimit = byteLimit;
    }

    public Map<String, Object> pathContent(final File file) throws IOException {
        log.debug("Reading file {}", file);
        // Taken before the type checks, so directories and other paths count too.
        // File.lastModified returns 0 for a missing path, which leaves the maximum unchanged.
        modificationTimestamp = Math.max(modificationTimestamp, file.lastModified());
        if (file.isFile()) {
            try {
                final Optional<String> mimeType = mimeTypeDetector.detectMimeType(file);
                log.debug("File {} is a regular file with mime type {}", file, mimeType);
                if (mimeType.isPresent() && !mimeType.get().startsWith("text/") && !TEXT_FILE_TYPES.contains(mimeType.get())) {

                    log.debug("Assuming file {} to be a binary file.", file);

                    final InputStream inputStream = new BufferedInputStream(new FileInputStream(file));

                    try {
                        // Binary content is hashed as a stream; it is never loaded and does not
                        // count toward the limit.
                        final String md5 = DigestUtils.md5Hex(inputStream);

                        final BinaryFileEntry binEntry = new BinaryFileEntry(md5, mimeType.orNull());

                        return ImmutableMap.<String, Object>builder()
                                .put(file.getAbsolutePath(), Collections.singletonList(binEntry))
                                .build();
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            } catch (final Exception e) {
                // Any failure in detection or hashing, checked or unchecked, is rethrown as an
                // IOException that names the file.
                throw new IOException("Could not determine file type for file: " + file, e);
            }

            log.debug("Assuming file {} to be a text file.", file);

            // The total for the whole walk is checked before reading. With a limit of 100, files
            // of 60 and 50 bytes leave 60 after the first, then give 110 > 100 on the second,
            // which aborts the walk.
            if (byteCount + file.length() > byteLimit) {
                throw new IOException("File/directory content exceeds byte limit of " + byteLimit + " bytes.");
            }

            final String fileContent = FileUtils.readFileToString(file, "UTF-8");
            byteCount += file.length();
            return ImmutableMap.<String, Object>builder()
                    .put(file.getAbsolutePath(), fileContent)
                    .build();
        } else if (file.isDirectory()) {
            log.debug("File {} is a directory.", file);

            final File[] subFiles = file.listFiles();
            if (subFiles == null) {
                throw new IOException("Could not list files in " + file);
            }

            // Each child returns an empty map or a map whose only key is its own absolute path, so
            // putAll merges them without collisions.
            final Map<String, Object> dirListing = new HashMap<>(subFiles.length);
            for (final File sub : subFiles) {
                dirListing.putAll(pathContent(sub));
            }

            return ImmutableMap.<String, Object>builder()
                    .put(file.getAbsolutePath(), dirListing)
                    .build();
        }

        // Paths that are neither a regular file nor a directory, including missing ones, add
        // nothing.
        return Collections.emptyMap();
    }

    public long getModificationTimestamp() {
        return modificationTimestamp;
    }

    private static class BinaryFileEntry {
        public String md5;
        public String mimeType;

        BinaryFileEntry(final String md5, @Nullable final String mimeType) {
            this.md5 = md5;
            this.mimeType = mimeType;
        }
    }
}

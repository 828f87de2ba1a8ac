/*
 * Walks a file or directory and returns nested maps keyed by absolute path. Directories map to
 * their children's entries, text files to their UTF-8 content, binary files to a one-item list
 * holding an MD5 hex and MIME type, and other file kinds to nothing. The byte count and latest
 * modification time grow across calls, so one instance covers one walk, and the byte limit applies
 * to the whole tree.
 */
package net.ixrelia.saymon.agent.sensor.config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PathReader {

    private static final Set<String> TEXT_FILE_TYPES = Set.of(
            "application/x-sh",
            "application/x-csh",
            "application/x-shellscript",
            "application/xml-dtd",
            "application/ecmascript",
            "application/emma+xml",
            "application/javascript",
            "application/json",
            "application/mathml+xml",
            "application/xv+xml",
            "application/pskc+xml",
            "application/pls+xml",
            "application/rss+xml",
            "application/atom+xml",
            "image/svg+xml",
            "application/wsdl+xml",
            "application/xhtml+xml",
            "application/xml",
            "application/xslt+xml",
            "application/x-perl",
            "application/x-python",
            "application/x-php"
    );

    /**
     * Stands in for a binary file's content, holding its MD5 hex and detected MIME type.
     */
    private static class BinaryFileEntry {
        public String md5;
        public String mimeType;

        BinaryFileEntry(String md5, @Nullable String mimeType) {
            this.md5 = md5;
            this.mimeType = mimeType;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(PathReader.class);

    private final long byteLimit;

    /**
     * Sum of the lengths of text files read so far by this instance; binary files add nothing.
     */
    private long byteCount;
    private final MimeTypeDetector mimeTypeDetector = new MimeTypeDetector();

    private long modificationTimestamp;

    PathReader(long byteLimit) {
        this.byteLimit = byteLimit;
    }

    public Map<String, Object> pathContent(File file) throws IOException {
        log.debug("Reading file {}", file);

        // Applies to directories too; lastModified gives 0 when the time cannot be read, which
        // leaves the maximum unchanged.
        modificationTimestamp = Math.max(modificationTimestamp, file.lastModified());

        if (file.isFile()) {
            // check if binary file
            try {
                Optional<String> mimeType = mimeTypeDetector.detectMimeType(file);

                log.debug("File {} is a regular file with mime type {}", file, mimeType);

                if (mimeType.isPresent() && !mimeType.get().startsWith("text/")
                        && !TEXT_FILE_TYPES.contains(mimeType.get())
                ) {
                    log.debug("Assuming file {} to be a binary file.", file);
                    InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                    try {
                        String md5 = DigestUtils.md5Hex(inputStream);

                        BinaryFileEntry binEntry = new BinaryFileEntry(md5, mimeType.orElse(null));
                        return Map.of(file.getAbsolutePath(), Collections.singletonList(binEntry));
                    } finally {
                        // Closed whether or not hashing succeeds.
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            } catch (Exception e) {
                // Detection and hashing errors alike are rethrown as IOException naming the file.
                throw new IOException("Could not determine file type for file: " + file, e);
            }

            log.debug("Assuming file {} to be a text file.", file);

            // treat as text file
            if (byteCount + file.length() > byteLimit) {
                // Checked before reading: with a limit of 100, 60 bytes already counted and a
                // 50-byte file, 110 exceeds 100 and nothing is read.
                throw new IOException(
                        "File/directory content exceeds byte limit of " + byteLimit + " bytes.");
            }

            String fileContent = FileUtils.readFileToString(file, "UTF-8");
            // Counted only after the read succeeds, using the file's length on disk rather than
            // the decoded string size.
            byteCount += file.length();
            return Map.of(file.getAbsolutePath(), fileContent);
        } else if (file.isDirectory()) {
            log.debug("File {} is a directory.", file);

            // traverse ...
            File[] subFiles = file.listFiles();

            // listFiles gives null when the directory cannot be listed.
            if (subFiles == null) {
                throw new IOException("Could not list files in " + file);
            }

            Map<String, Object> dirListing = new HashMap<>(subFiles.length);

            for (File sub : subFiles) {
                // Each child returns a map with at most its own path as key, so putAll gathers the
                // children as siblings and adds nothing for special files.
                dirListing.putAll(pathContent(sub));
            }

            return Map.of(file.getAbsolutePath(), dirListing);
        } else {
            // fifo/socket etc.

            return Collections.emptyMap();
        }
    }

    /**
     * Meaningful only after pathContent has run.
     */
    public long getModificationTimestamp() {
        return modificationTimestamp;
    }
}

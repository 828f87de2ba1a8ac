/*
 * Reacts to an update notification in several steps. It first checks that an unpack directory and
 * the current version are known and that the offered version is newer. It then downloads the
 * archive to a temporary file, compares the file's MD5 with the one in the notification, and
 * unpacks it into the configured directory. The Spring application context is closed only after a
 * successful unpack. Each failure it catches is logged and ends the handling without throwing, and
 * once the temporary file exists it is deleted on every path out.
 */
package net.ixrelia.saymon.agent.update;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.UnzipParameters;
import net.ixrelia.saymon.agent.backend.message.ApplicationUpdateNotification;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.config.BuildMetadata;
import org.apache.maven.artifact.versioning.ComparableVersion;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Application update downloader.
 */
@Component
public class UpdateDownloader {
    private static final Logger logger = LoggerFactory.getLogger(UpdateDownloader.class);

    /**
     * Timeout in milliseconds until a connection is established. Timeout value must be non-negative number.
     */
    private static final int connectionTimeoutMilliseconds = 5000;

    /**
     * Timeout in milliseconds for reading data from the connection. Timeout value must be non-negative number.
     */
    private static final int readTimeoutMilliseconds = 5000;

    /**
     * Application context that must be closed to initiate agent shutting down.
     */
    private final ConfigurableApplicationContext applicationContext;

    /**
     * Directory to unpack application update into.
     */
    @Nullable
    private final Path applicationUpdateUnpackDirectoryPath;

    /**
     * Version of application that is currently set up.
     */
    @Nullable
    private final ComparableVersion applicationVersion;

    public UpdateDownloader(ConfigurableApplicationContext applicationContext,
                            AgentProperties agentProperties) {
        this.applicationContext = applicationContext;
        // Missing configuration is stored as null rather than failing construction, and
        // handleUpdateRequest then skips every update.
        this.applicationUpdateUnpackDirectoryPath = agentProperties.applicationUpdateUnpackDirectory().orElse(null);
        // Null when build metadata is absent; with no known version no comparison is possible, so
        // updates are skipped.
        this.applicationVersion = agentProperties.build().map(BuildMetadata::version).orElse(null);
    }

    /**
     * Download and unpack application update; quit to apply update.
     *
     * @param updateNotification notification about new application update that is available on update provider side.
     */
    public void handleUpdateRequest(ApplicationUpdateNotification updateNotification) {
        if (applicationUpdateUnpackDirectoryPath == null) {
            logger.warn("Directory to unpack application update is not configured. Skip update.");
            return;
        }

        if (applicationVersion == null) {
            logger.warn("Application version is unknown. Skip update.");
            return;
        }

        // ComparableVersion compares segment by segment as numbers. Current 1.9 against offered
        // 1.10 gives a negative result and the update proceeds, while equal versions give 0 and
        // are skipped, so the running build is never reinstalled.
        if (applicationVersion.compareTo(updateNotification.version()) >= 0) {
            logger.debug(
                    "Application version {} is greater or the same as update version {}. Skip update.",
                    applicationVersion, updateNotification.version());
            return;
        }

        File applicationUpdateArchiveFile;
        try {
            // A null suffix makes the JDK use ".tmp", and the empty file is created in the default
            // temporary directory.
            applicationUpdateArchiveFile = File.createTempFile("saymon-agent-update", null);
            // Backup cleanup at JVM exit in case the delete in the finally block below leaves the
            // file behind.
            applicationUpdateArchiveFile.deleteOnExit();
        } catch (IOException ex) {
            logger.warn("Failed to create temporary file to download application update archive.", ex);
            return;
        }

        // This outer try exists for its finally block, which deletes the temporary archive on each
        // return below and also after the context has been closed.
        try {
            try {
                logger.info("Application version {} is less than update version {}." +
                                " Downloading update archive to file {}.",
                        applicationVersion, updateNotification.version(), applicationUpdateArchiveFile);
                downloadUpdateArchive(updateNotification.downloadUrl(), applicationUpdateArchiveFile);
            } catch (IOException ex) {
                logger.warn("Failed to download application update archive.", ex);
                return;
            }

            HashCode realMd5;
            try {
                // Reads the whole downloaded file after the copy has finished, so the digest
                // covers every byte written.
                realMd5 = Files.asByteSource(applicationUpdateArchiveFile).hash(Hashing.md5());
            } catch (IOException ex) {
                logger.warn("Failed to hash application update archive.", ex);
                return;
            }
            logger.debug("Application update archive MD5 hash is {}.", realMd5);

            HashCode expectedMd5 = updateNotification.md5();
            // HashCode equality compares the hash bytes. A null expected hash also compares
            // unequal, so the archive is discarded.
            if (!realMd5.equals(expectedMd5)) {
                logger.warn(
                        "Application update archive MD5 hash {} differs from expected {}." +
                                " Remove corrupted archive {}.",
                        realMd5, expectedMd5, applicationUpdateArchiveFile);
                return;
            }

            logger.info("Unpacking application update archive {} to {}.",
                    applicationUpdateArchiveFile, applicationUpdateUnpackDirectoryPath);
            // try-with-resources releases the zip handle before the context is closed below.
            try (ZipFile zip = new ZipFile(applicationUpdateArchiveFile)) {
                UnzipParameters unzipParameters = new UnzipParameters();
                // Entries stored as symbolic links are not created as links in the unpack
                // directory.
                unzipParameters.setExtractSymbolicLinks(false);
                zip.extractAll(applicationUpdateUnpackDirectoryPath.toString(), unzipParameters);
                logger.info("Update archive successfully unpacked.");
            } catch (ZipException ex) {
                logger.warn("Failed to unpack application update archive.", ex);
                return;
            } catch (IOException ex) {
                logger.warn("Failed to release archive resources.", ex);
            }

            logger.info("Quit application to apply update.");
            // Closing the context is the last step of the try, so the archive file is deleted only
            // after this call returns.
            applicationContext.close();
        } finally {
            //noinspection ResultOfMethodCallIgnored
            applicationUpdateArchiveFile.delete();
        }
    }

    /**
     * Download application update archive from given source to particular file; archive format have to be zip.
     *
     * @param downloadFrom source of application update package
     * @param saveTo       destination file
     *
     * @throws IOException in case of any error
     */
    private void downloadUpdateArchive(URL downloadFrom, File saveTo) throws IOException {
        logger.info("Download update archive {} to {}.", downloadFrom, saveTo);
        FileUtils.copyURLToFile(downloadFrom, saveTo, connectionTimeoutMilliseconds, readTimeoutMilliseconds);
        logger.info("Update archive successfully downloaded.");
    }

    @Override
    public String toString() {
        // Lists only the two configuration values; the application context is left out.
        return "UpdateDownloader{" +
                "applicationUpdateUnpackDirectoryPath=" + applicationUpdateUnpackDirectoryPath +
                ", applicationVersion=" + applicationVersion +
                '}';
    }
}

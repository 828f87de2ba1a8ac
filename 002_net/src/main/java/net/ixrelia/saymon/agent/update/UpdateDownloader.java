/*
 * Reacts to agent update events by fetching a newer update archive, verifying it and unpacking it.
 * An event is ignored unless its version is newer than the running one. Otherwise the archive is
 * downloaded to a temp file, falling back through the configured spare hosts in list order,
 * checked against the expected MD5 and extracted into the temp update directory. An
 * UpdateDownloadedEvent is posted only if every step succeeds, and the temp archive is deleted
 * however handling ends.
 */
package net.ixrelia.saymon.agent.update;

import com.google.common.base.MoreObjects;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.ixrelia.saymon.agent.config.AgentConfiguration;
import net.ixrelia.saymon.agent.connection.AgentConfigurationException;
import net.ixrelia.saymon.agent.event.AgentUpdateEvent;
import net.ixrelia.saymon.agent.event.UpdateDownloadedEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class which listens for AgentUpdateEvents, downloads updates from the URL specified
 * in these events and unzip update archive to agent update directory.
 */
@Component
public class UpdateDownloader {

    private static final Logger logger = LoggerFactory.getLogger(UpdateDownloader.class);

    private final EventBus eventBus;

    private final String tmpUpdateDirectory;

    private final List<String> spareServers;

    private final ArtifactVersion agentVersion;

    /**
     * Captures the temp update directory, spare host names and running version once, for use by
     * every update event.
     */
    @Autowired
    public UpdateDownloader(EventBus eventBus,
                            AgentConfiguration config) throws AgentConfigurationException {
        this.eventBus = eventBus;
        this.tmpUpdateDirectory = config.getTmpUpdateDirectory();
        this.spareServers = config.getUpdateSpareServers();
        this.agentVersion = config.getAgentVersion();
    }

    /**
     * Registers with the bus after Spring builds the bean so handleUpdateEvent starts receiving
     * AgentUpdateEvents; preDestroy undoes this on shutdown.
     */
    @PostConstruct
    private void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    private void preDestroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void handleUpdateEvent(final AgentUpdateEvent event) {
        final UpdateInformation updateInfo = event.getUpdateInformation();
        // Skips when the running version is equal or newer, e.g. running 1.4.0 against an update
        // of 1.4.0 or 1.3.9.
        if (agentVersion.compareTo(updateInfo.getVersion()) >= 0) {
            logger.info("Update version {} is less or same as current application version, nothing to do.", updateInfo.getVersion());
            return;
        }

        File tmpUpdateArchiveFile;
        try {
            // A null suffix makes the JDK use ".tmp"; deleteOnExit backs up the explicit delete in
            // the finally block.
            tmpUpdateArchiveFile = File.createTempFile("saymon-agent-update", null);
            tmpUpdateArchiveFile.deleteOnExit();
        } catch (IOException ex) {
            logger.error("Could not create temporary file to download update: {}", ExceptionUtils.getRootCauseMessage(ex));
            return;
        }

        try {
            try {
                logger.info("Update version {} is greater than current application version {}. " +
                                "Downloading update archive to temporary file {}",
                        updateInfo.getVersion(), agentVersion, tmpUpdateArchiveFile);
                // A fresh iterator per event lets every spare host be tried once for each update.
                downloadUpdate(updateInfo.getDownloadUrl(), tmpUpdateArchiveFile, spareServers.iterator());
            } catch (IOException ex) {
                logger.error("Could not download update archive: {}", ExceptionUtils.getRootCauseMessage(ex));
                return;
            }

            String realMd5Hash;
            try {
                // Guava renders the digest as lowercase hex, so the comparison below ignores case
                // to accept an uppercase expected value.
                realMd5Hash = Files.hash(tmpUpdateArchiveFile, Hashing.md5()).toString();
            } catch (IOException ex) {
                logger.error("Could not get update archive hash: {}", ExceptionUtils.getRootCauseMessage(ex));
                return;
            }

            logger.debug("Downloaded archive MD5 hash is {}", realMd5Hash);
            if (!updateInfo.getMd5Hash().equalsIgnoreCase(realMd5Hash)) {
                logger.warn("Downloaded archive MD5 hash {} differs from expected {}. Remove corrupted archive {}",
                        realMd5Hash, updateInfo.getMd5Hash(), tmpUpdateArchiveFile);
                return;
            }

            try {
                logger.info("Unzipping update file {} to temporary update directory {}",
                        tmpUpdateArchiveFile, tmpUpdateDirectory);
                ZipFile zipFile = new ZipFile(tmpUpdateArchiveFile);
                zipFile.extractAll(tmpUpdateDirectory);
                logger.info("Update file {} successfully unzipped to {}", tmpUpdateArchiveFile, tmpUpdateDirectory);
            } catch (ZipException ex) {
                logger.error("Could not unzip update: {}", ExceptionUtils.getRootCauseMessage(ex));
                return;
            }

            eventBus.post(new UpdateDownloadedEvent());
        } finally {
            // Runs on every exit path, including the early returns above, so the archive does not
            // linger after its contents are extracted or rejected.
            tmpUpdateArchiveFile.delete();
        }
    }

    /**
     * Tries downloadFrom and, on an IOException, recurses with the same path on the next spare
     * host; recursion depth is bounded by the spare list, and the last failure is rethrown once
     * the iterator is exhausted.
     */
    private void downloadUpdate(URL downloadFrom, File saveTo, Iterator<String> spareServersIterator) throws IOException {
        try {
            logger.info("Downloading update archive from URL {} to {}", downloadFrom, saveTo);
            FileUtils.copyURLToFile(downloadFrom, saveTo, 5000, 10000);
            logger.info("Update archive successfully downloaded to {}", saveTo);
        } catch (IOException ex) {
            logger.error("Could not download update archive: {}", ExceptionUtils.getRootCauseMessage(ex));
            if (!spareServersIterator.hasNext()) {
                throw ex;
            }
            String spareServer = spareServersIterator.next();
            logger.warn("Will try spare server for update download: {}", spareServer);
            downloadUpdate(getSpareServerApplicationUpdateUrl(downloadFrom, spareServer), saveTo, spareServersIterator);
        }
    }

    private URL getSpareServerApplicationUpdateUrl(final URL original, final String spareServerHost) {
        try {
            return new URL(original.getProtocol(), spareServerHost, original.getPort(), original.getFile());
        } catch (MalformedURLException e) {
            // Wrapped unchecked, so it escapes the IOException handling in downloadUpdate and ends
            // the event handling, still deleting the temp archive.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tmpUpdateDirectory", tmpUpdateDirectory)
                .add("spareServers", spareServers)
                .toString();
    }
}

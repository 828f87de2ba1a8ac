/*
 * Connects to an FTP or FTPS server, logs in, optionally moves into a base directory and lists it
 * once, building an FTPSensorReading of entry count, total, largest and smallest size, and
 * earliest and latest modification time. Entries can be filtered by a wildcard mask, directories
 * sized recursively through calculateDirectorySize, and names collected. A new client is made per
 * call, and IOException and ParseException become SensorException.
 */
package net.ixrelia.saymon.agent.sensor.ftp;

import static java.util.regex.Pattern.compile;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPSensor implements Sensor {

	/**
	 * Zero-width lookahead before each regex metacharacter except * and ?, so replacing each match
	 * with a backslash escapes that character and leaves the wildcards for the next two patterns.
	 */
	private static final Pattern ESCAPE_PATTERN        = compile("(?=[]\\[+&|!(){}^\"~.:\\\\-])");
	private static final Pattern ASTERISK_PATTERN      = compile("\\*");
	private static final Pattern QUESTION_MARK_PATTERN = compile("\\?");

	private final Logger    logger = LoggerFactory.getLogger(this.getClass());
	private final FTPRequest payload;

	FTPSensor(FTPRequest payload) {
		this.payload = payload;
	}

	@Override
	public Optional<ResultMetadata> getResultMetadata() {
		return Optional.of(ResultMetadata.fromClass(FTPSensorReading.class));
	}

	@Override
	public BaseSensorReading getReadings() throws SensorException {
		// FTPSClient(false) selects explicit mode, where TLS is negotiated over the ordinary
		// control connection after connecting.
		final FTPClient ftpClient = payload.getSecureConnection()
				? new FTPSClient(false)
				: new FTPClient();
		final String host = payload.getHost();
		final int port = payload.getPort();
		final Integer timeout = payload.getTimeout();
		ftpClient.setControlEncoding(Charset.defaultCharset().name());
		try {
			logger.debug("Connecting to FTP server {}:{}", host, port);
			if (timeout != null) ftpClient.setConnectTimeout(timeout);
			ftpClient.connect(host, port);
			logger.debug("Connected to FTP server {}:{}", host, port);

			// Passive mode is set before any listing, so data connections are opened from the
			// agent side.
			ftpClient.enterLocalPassiveMode();
			if (!ftpClient.login(payload.getLogin(), payload.getPassword())) {
				throw new SensorException("Authentication failed.");
			}
			logger.debug("Authenticated with FTP server {}:{}", host, port);

			final String baseDir = payload.getBaseDir();
			if (baseDir != null) {
				if (!ftpClient.changeWorkingDirectory(baseDir)) {
					throw new SensorException("Failed to change working directory.");
				}
				logger.debug("Changed working directory on FTP server {}:{} to {}", host, port, baseDir);
			}
			final FTPSensorReading sensorReading = new FTPSensorReading();
			sensorReading.count = 0;
			sensorReading.totalSize = 0L;
			sensorReading.maxSize = 0L;
			// Minimum size and first-modified start at Long.MAX_VALUE so the first counted entry
			// always replaces them; when nothing is counted these sentinels are discarded at the
			// return.
			sensorReading.minSize = Long.MAX_VALUE;
			sensorReading.lastModified = 0L;
			sensorReading.firstModified = Long.MAX_VALUE;
			FTPFile[] ftpFiles = ftpClient.listFiles();
			List<String> content = new ArrayList<>(ftpFiles.length);
			logger.debug("<= Received file information for {} files from FTP server {}:{}", ftpFiles.length, host, port);
			for (FTPFile file : ftpFiles) {
				final String fileName = file.getName();
				if (".".equals(fileName) || "..".equals(fileName)) continue;
				final String fileMask = payload.getFileMask();
				if (fileMask != null) {
					// turn the wildcard mask into a regular expression
					String escapedMask = ESCAPE_PATTERN.matcher(fileMask)
							.replaceAll("\\\\");
					escapedMask = ASTERISK_PATTERN.matcher(escapedMask)
							.replaceAll(".*");
					escapedMask = QUESTION_MARK_PATTERN.matcher(escapedMask)
							.replaceAll(".");
					// String.matches requires the whole name to match, so *.log rejects app.log.1.
					if (!fileName.matches(escapedMask)) continue;
				}
				long fileSize = file.getSize();
				// Absolute path from the current working directory, used both for recursive sizing
				// and for the MDTM query.
				final String filePath = ftpClient.printWorkingDirectory() + "/" + fileName;
				if (file.isDirectory() && payload.getCalculateDirSize()) {
					// The directory's own listing size is passed as the starting total, so the
					// result is that size plus everything beneath it.
					fileSize = calculateDirectorySize(filePath, file.getSize(), ftpClient);
					if (!ftpClient.changeWorkingDirectory(ftpClient.printWorkingDirectory())) {
						throw new SensorException("Failed to change working directory.");
					}
				}
				// The server's MDTM time is preferred, parsed as yyyyMMddHHmmss in UTC (RFC 3659);
				// the listing timestamp is the fallback.
				String modificationTime = ftpClient.getModificationTime(filePath);
				final long fileTs;
				if (modificationTime != null) {
					final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					fileTs = simpleDateFormat.parse(modificationTime)
							.getTime();
				} else {
					fileTs = file.getTimestamp()
							.getTimeInMillis();
				}
				sensorReading.count = sensorReading.count + 1;
				sensorReading.totalSize = sensorReading.totalSize + fileSize;
				if (payload.getListContentNames()) {
					content.add(file.getName());
				}
				if (fileSize > sensorReading.maxSize) {
					sensorReading.maxSize = fileSize;
				}
				if (fileSize < sensorReading.minSize) {
					sensorReading.minSize = fileSize;
				}
				if (fileTs > sensorReading.lastModified) {
					sensorReading.lastModified = fileTs;
				}
				if (fileTs < sensorReading.firstModified) {
					sensorReading.firstModified = fileTs;
				}
			}
			if (payload.getListContentNames()) {
				sensorReading.content = new HashMap<>();
				sensorReading.content.put("names", content);
			}
			ftpClient.logout();
			ftpClient.disconnect();
			// When no entry passed the filters, a bare reading with all fields null is returned
			// instead of zero totals and MAX_VALUE sentinels.
			return sensorReading.count != 0
					? sensorReading
					: new FTPSensorReading();
		} catch (IOException | ParseException e) {
			throw new SensorException(e);
		} finally {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					// Only a failed body leaves it connected: its own error is the one thrown.
				}
			}
			logger.debug("Connection with FTP server {}:{} successfully closed", host, port);
		}
	}

	/**
	 * Sums initialSize, each plain file's size and, recursively, each subdirectory's total under
	 * dirPath, skipping . and .. so the recursion cannot loop back; listing by path leaves the
	 * working directory unchanged. Example: a 4096 entry holding a 100-byte file and a 4096
	 * subdirectory with a 50-byte file gives 4096 + 100 + 4096 + 50 = 8342.
	 */
	private static long calculateDirectorySize(String dirPath, long initialSize, FTPClient ftpClient) throws SensorException {
		try {
			Long totalSize = initialSize;
			for (FTPFile file : ftpClient.listFiles(dirPath)) {
				if (file.isFile()) {
					totalSize += file.getSize();
				} else if (file.isDirectory() && !".".equals(file.getName()) && !"..".equals(file.getName())) {
					totalSize += calculateDirectorySize(dirPath + "/" + file.getName(), file.getSize(), ftpClient);
				}
			}
			return totalSize;
		} catch (IOException e) {
			throw new SensorException(e);
		}
	}

}

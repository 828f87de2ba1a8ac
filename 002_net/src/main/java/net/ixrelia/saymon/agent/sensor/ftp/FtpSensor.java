/*
 * Connects to an FTP server, or an FTPS server using explicit TLS, logs in and optionally changes
 * to a base directory, then summarises the files listed there. The summary holds the count, total,
 * largest and smallest size, oldest and newest modification time, and optionally the names.
 * Entries can be filtered with a glob-style mask, and directories can be sized recursively. Every
 * I/O or date parsing error becomes a SensorException, and the finally block disconnects whether
 * or not the reading succeeded.
 */
package net.ixrelia.saymon.agent.sensor.ftp;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.task.FtpPayload;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpSensor implements Sensor {

  /**
   * Matches the empty position before each regex metacharacter, so replacing each match with a
   * backslash escapes that character; asterisk and question mark are not in the set, so the next
   * two patterns can turn them into .* and . instead.
   */
  private static final Pattern ESCAPE_PATTERN = Pattern.compile("(?=[]\\[+&|!(){}^\"~.:\\\\-])");
  private static final Pattern ASTERISK_PATTERN = Pattern.compile("\\*");
  private static final Pattern QUESTION_MARK_PATTERN = Pattern.compile("\\?");

  private final Logger logger = LoggerFactory.getLogger(getClass());
  private final FtpPayload payload;

  FtpSensor(FtpPayload payload) {
    this.payload = payload;
  }

  @Override
  public BaseSensorReading getReadings() throws SensorException {
    // FTPSClient(false) selects explicit TLS, negotiated over the normal control connection,
    // rather than implicit TLS.
    FTPClient ftpClient = (payload.getSecureConnection()) ? new FTPSClient(false) : new FTPClient();
    final String host = payload.getHost();
    final int port = payload.getPort();
    final Integer timeout = payload.getTimeout();

    ftpClient.setControlEncoding(Charset.defaultCharset().name());

    try {

      logger.info("Connecting to FTP server {}:{}", host, port);
      // When the payload gives no timeout, the client keeps its default connect timeout.
      if(timeout != null) {
          ftpClient.setConnectTimeout(timeout);
      }
      ftpClient.connect(host, port);
      logger.info("Connected to FTP server {}:{}", host, port);

      // use local passive mode
      ftpClient.enterLocalPassiveMode();

      // A login the server rejects returns false instead of throwing, which is why the result is
      // checked.
      boolean success = ftpClient.login(payload.getLogin(), payload.getPassword());

      if (!success) {
        throw new SensorException("Authentication failed.");
      }
      logger.info("Authenticated with FTP server {}:{}", host, port);

      String baseDir = payload.getBaseDir();

      if (baseDir != null) {
        if (!ftpClient.changeWorkingDirectory(baseDir)) {
          throw new SensorException("Failed to change working directory.");
        }
        logger.info("Changed working directory on FTP server {}:{} to {}",
            host, port, baseDir);
      }

      final FtpSensorFactory.FtpSensorReading sensorReading =
          new FtpSensorFactory.FtpSensorReading();
      sensorReading.count = 0;
      sensorReading.totalSize = 0L;
      sensorReading.maxSize = 0L;
      // The minimum fields start at Long.MAX_VALUE so that the first counted file always replaces
      // them; the maximum fields start at 0.
      sensorReading.minSize = Long.MAX_VALUE;
      sensorReading.lastModified = 0L;
      sensorReading.firstModified = Long.MAX_VALUE;

      FTPFile[] ftpFiles = ftpClient.listFiles();
      List<String> content = new ArrayList<String>(ftpFiles.length);

      logger.info("<= Received file information for {} files from FTP server {}:{}",
          ftpFiles.length, host, port);

      for (FTPFile file : ftpFiles) {
        String fileName = file.getName();
        if (".".equals(fileName) || "..".equals(fileName)) {
          continue;
        }
        final String fileMask = payload.getFileMask();
        if (fileMask != null) {
          // Example: the mask "*.log" becomes "*\.log" and then ".*\.log", which matches "app.log"
          // but not "app.txt"; matches() must cover the whole name.
          String escapedMask = ESCAPE_PATTERN.matcher(fileMask).replaceAll("\\\\");
          escapedMask = ASTERISK_PATTERN.matcher(escapedMask).replaceAll(".*");
          escapedMask = QUESTION_MARK_PATTERN.matcher(escapedMask).replaceAll(".");

          if (!fileName.matches(escapedMask)) {
            continue;
          }
        }

        Long fileSize = file.getSize();
        // A full path is built because the MDTM request and the recursive listing address the file
        // by path.
        String filePath = ftpClient.printWorkingDirectory() + '/' + fileName;

        if (file.isDirectory() && payload.getCalculateDirSize()) {
          // The directory's own listed size is the starting total, and the sizes of its contents
          // are added to it.
          fileSize = calculateDirectorySize(filePath, file.getSize(), ftpClient);
          // Changes to the directory the server already reports as current; if the server refuses,
          // the whole reading is aborted.
          if (!ftpClient.changeWorkingDirectory(ftpClient.printWorkingDirectory())) {
            throw new SensorException("Failed to change working directory.");
          }
        }

        String modificationTime = ftpClient.getModificationTime(filePath);
        Long fileTs;
        if (modificationTime != null) {
          // The MDTM reply looks like "213 20200101120000"; the second token is the timestamp. It
          // is parsed in UTC (RFC 3659).
          modificationTime = modificationTime.split(" ")[1];
          SimpleDateFormat ftpDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
          ftpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
          fileTs = ftpDateFormat.parse(modificationTime).getTime();
        } else {
          // When MDTM gives no reply, the time comes from the timestamp parsed out of the
          // directory listing.
          fileTs = file.getTimestamp().getTimeInMillis();
        }

        sensorReading.count++;
        sensorReading.totalSize += fileSize;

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
        sensorReading.content = new HashMap<String, List>();
        sensorReading.content.put("names", content);
      }

      // logout and disconnect from the server
      ftpClient.logout();
      ftpClient.disconnect();

      // When no file was counted, a fresh reading with every field null is returned, so the
      // Long.MAX_VALUE starting values are never reported.
      if (sensorReading.count != 0) {
        return sensorReading;
      } else {
        return new FtpSensorFactory.FtpSensorReading();
      }
    } catch (IOException e) {
      throw new SensorException(e);
    } catch (ParseException e) {
      throw new SensorException(e);
    } finally {
      if (ftpClient.isConnected()) {
        try {
          ftpClient.disconnect();
        } catch (IOException e) {
          // Only a failed body leaves it connected: its own error is the one thrown.
        }
      }
      logger.info("Connection with FTP server {}:{} successfully closed", host, port);
    }
  }

  /**
   * Adds the size of every file below dirPath and recurses into each subdirectory, adding that
   * directory's own listed size as well. The . and .. entries are skipped so that the recursion
   * does not loop. The listing is made by full path, so the working directory is not changed.
   */
  private static long calculateDirectorySize(String dirPath, long initialSize, FTPClient ftpClient)
      throws SensorException {
    try {
      Long totalSize = initialSize;
      for (FTPFile file : ftpClient.listFiles(dirPath)) {
        if (file.isFile()) {
          totalSize += file.getSize();
        } else if (file.isDirectory() && !".".equals(file.getName()) && !"..".equals(file.getName())) {
          totalSize += calculateDirectorySize(dirPath + "/" + file.getName(), file.getSize(),
                  ftpClient);
        }
      }
      return totalSize;
    } catch (IOException e) {
      throw new SensorException(e);
    }
  }
}

/*
 * Probes a remote TCP port by connecting with the payload's timeout, and optionally writes the
 * test data and reads one chunk of reply. The outcome goes into a reading rather than an
 * exception. Any I/O error while connecting, writing or reading becomes an unsuccessful reading
 * holding the root cause message. Only a failure to close the socket is raised as a
 * SensorException.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.task.RemoteNetworkPortPayload;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This sensor tries to connect to specified remote TCP port and if succeeded may send message and retrieve response.
 */
/*package*/ class RemotePortTcpSensor implements Sensor {

  /**
   * Only one read of at most this many bytes is made, so a longer reply is cut off at 4096 bytes.
   */
  private static final int READ_BUFFER_SIZE = 4096;

  private final Logger logger = LoggerFactory.getLogger(getClass());
  private final RemoteNetworkPortPayload payload;

  /*package*/ RemotePortTcpSensor(RemoteNetworkPortPayload payload) {
    this.payload = payload;
  }

  @Override
  public BaseSensorReading getReadings() throws SensorException {
    RemoteNetworkPortSensorFactory.RemotePortSensorReading reading = new RemoteNetworkPortSensorFactory.RemotePortSensorReading();
    String host = payload.getRemoteHost();
    Integer port = payload.getRemotePort();
    try {
      Socket socket = new Socket();
      try {
        // The same millisecond value bounds both the connect below and each later read.
        int timeoutMillis = (int) payload.getTimeout().toMilliseconds();
        logger.info("--> Trying to connect to TCP:{}:{}", host, port);
        socket.connect(new InetSocketAddress(host, port), timeoutMillis);
        logger.info("<-- Successfully connected to TCP:{}:{}", host, port);
        // Without this read timeout, a server that accepts but never answers would block the read
        // forever; with it, a silent peer causes a SocketTimeoutException, which is an IOException
        // and so gives a failed reading.
        socket.setSoTimeout(timeoutMillis);
        byte[] testData = payload.getTestData();
        if (testData != null) {
          try (OutputStream os = socket.getOutputStream();
               InputStream is = socket.getInputStream()) {
            logger.info("--> Sending test data to TCP:{}:{}", host, port);
            os.write(testData);
            byte[] buf = new byte[READ_BUFFER_SIZE];
            // A single read returns -1 at end of stream, so the check below leaves responseText
            // null when the peer closes without sending data.
            int nRead = is.read(buf);
            if (nRead > 0) {
              // The bytes are decoded with the platform default charset.
              reading.responseText = new String(Arrays.copyOfRange(buf, 0, nRead));
              logger.info("<-- Received response from TCP:{}:{}: \"{}\"", host, port, reading.responseText);
            }
          }
        }
        // Reached once the connect succeeded and any exchange finished, even when no reply text
        // was received.
        reading.success = true;
      } catch (IOException e) {
        reading.success = false;
        reading.errorMessage = ExceptionUtils.getRootCauseMessage(e);
        logger.info("Unsuccessful test for TCP:{}:{}: {}", host, port, reading.errorMessage);
        // The finally block still closes the socket before this return takes effect.
        return reading;
      } finally {
        // An IOException thrown by close is caught by the outer handler and becomes a
        // SensorException.
        socket.close();
      }
      return reading;
    } catch (IOException e) {
      // failure to close the socket
      throw new SensorException(e);
    }
  }

}

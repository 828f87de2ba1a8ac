/*
 * Probes a remote UDP port by sending one datagram of test data and waiting up to the payload's
 * timeout for a single reply. Because UDP has no handshake, a completed send already counts as
 * success, and a receive timeout leaves that success in place. Other I/O errors, including host
 * lookup failures, give an unsuccessful reading with the root cause message. Failing to create the
 * socket is raised as a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.task.RemoteNetworkPortPayload;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This sensor tries to connect to specified remote UDP port and retrieve response.
 */
@SuppressWarnings("WeakerAccess")
/*package*/ class RemotePortUdpSensor implements Sensor {

  private static final int READ_BUFFER_SIZE = 4096;

  private final Logger logger = LoggerFactory.getLogger(getClass());
  private final RemoteNetworkPortPayload payload;

  /*package*/ RemotePortUdpSensor(RemoteNetworkPortPayload payload) {
    this.payload = payload;
  }

  @Override
  public BaseSensorReading getReadings() throws SensorException {
    RemoteNetworkPortSensorFactory.RemotePortSensorReading reading = new RemoteNetworkPortSensorFactory.RemotePortSensorReading();
    String host = payload.getRemoteHost();
    Integer port = payload.getRemotePort();
    try {
      DatagramSocket socket = new DatagramSocket();
      try {
        // The timeout is set before the receive below, which it bounds; the send is not affected.
        socket.setSoTimeout((int) payload.getTimeout().toMilliseconds());
        // Connecting a datagram socket only fixes the default peer, which lets the packets below
        // omit an address; an unknown host throws UnknownHostException, an IOException, and so
        // takes the failure path.
        socket.connect(InetAddress.getByName(host), port);
        byte[] testData = payload.getTestData();
        if (testData == null) {
          // When the payload has no test data, these default bytes are sent instead, encoded with
          // the platform charset.
          testData = "TEST".getBytes();
        }
        logger.info("--> Sending test data to UDP:{}:{}", host, port);
        socket.send(new DatagramPacket(testData, testData.length));
        // Success is set right after the send, before any reply, so a later timeout cannot undo
        // it.
        reading.success = true;
        // a response is optional, a timeout still counts as success
        try {
          byte[] receiveBuf = new byte[READ_BUFFER_SIZE];
          DatagramPacket receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);
          socket.receive(receivePacket);
          // The packet was built with offset 0, so the range from offset to length covers exactly
          // the bytes received.
          reading.responseText = new String(Arrays.copyOfRange(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength()));
          logger.info("<-- Received response from UDP:{}:{}: \"{}\"", host, port, reading.responseText);
        } catch (SocketTimeoutException ignored) {
        }
      } catch (IOException e) {
        reading.success = false;
        reading.errorMessage = ExceptionUtils.getRootCauseMessage(e);
        logger.info("Unsuccessful test for UDP:{}:{}: {}", host, port, reading.errorMessage);
        return reading;
      } finally {
        socket.close();
      }
      return reading;
    } catch (SocketException e) {
      // failure to open the socket
      throw new SensorException(e);
    }
  }

}

/*
 * Probes a UDP port by sending one datagram and waiting up to the request timeout for a single
 * reply. A successful send already counts as success; a missing reply is tolerated, while other
 * I/O errors are recorded in the reading. Only failure to create the socket is thrown as a
 * SensorException.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemotePortUdpSensor implements Sensor {

    private static final int READ_BUFFER_SIZE = 4096;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RemoteNetworkPortRequest payload;

    RemotePortUdpSensor(RemoteNetworkPortRequest payload) {
        this.payload = payload;
    }

    @Override
    public BaseSensorReading getReadings() throws SensorException {
        RemotePortSensorReading reading = new RemotePortSensorReading();

        String host = payload.getRemoteHost();
        Integer port = payload.getRemotePort();
        try (DatagramSocket socket = new DatagramSocket()) {
            try {
                // Set before receive so the wait ends with SocketTimeoutException once the
                // configured milliseconds pass.
                socket.setSoTimeout((int) payload.getTimeout().toMillis());
                // Connecting fixes the peer, so send needs no address and receive accepts only
                // packets from that host and port; an unresolvable host throws an IOException here
                // and fails the probe.
                socket.connect(InetAddress.getByName(host), port);
                byte[] testData = payload.getTestData();
                if (testData == null) {
                    // Falls back to a fixed ASCII payload when the request carried no test data.
                    testData = "TEST".getBytes();
                }
                logger.debug("--> Sending test data to UDP:{}:{}", host, port);
                DatagramPacket packet = new DatagramPacket(testData, testData.length);
                socket.send(packet);
                // Set right after the send; an IOException from receive other than a timeout still
                // resets it to false in the outer catch.
                reading.success = true;

                try {
                    byte[] receiveBuf = new byte[READ_BUFFER_SIZE];
                    DatagramPacket receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);
                    socket.receive(receivePacket);
                    // The copy runs from offset to length; the offset is 0 for this freshly built
                    // packet, so the range is exactly the received bytes.
                    reading.responseText = new String(Arrays.copyOfRange(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength()));
                    logger.debug("<-- Received response from UDP:{}:{}: \"{}\"", host, port, reading.responseText);
                } catch (SocketTimeoutException ignored) {
                    // No response is not a failure for UDP
                }
            } catch (IOException e) {
                reading.success = false;
                reading.errorMessage = ExceptionUtils.getRootCauseMessage(e);
                logger.warn("Unsuccessful test for UDP:{}:{}: {}", host, port, reading.errorMessage);
            }

            return reading;
        } catch (SocketException e) {
            // The socket could not be created
            throw new SensorException(e);
        }
    }

}

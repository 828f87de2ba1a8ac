/*
 * Probes a TCP port by connecting within the request timeout and, when test bytes are given,
 * sending them and reading one reply chunk. I/O errors during connect, write or read are caught
 * and recorded in the returned reading rather than thrown. Only a failure while closing the socket
 * surfaces as a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemotePortTcpSensor implements Sensor {

    /**
     * Caps how many response bytes a single read can capture.
     */
    private static final int READ_BUFFER_SIZE = 4096;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RemoteNetworkPortRequest payload;


    RemotePortTcpSensor(RemoteNetworkPortRequest payload) {
        this.payload = payload;
    }

    @Override
    public BaseSensorReading getReadings() throws SensorException {
        RemotePortSensorReading reading = new RemotePortSensorReading();

        String host = payload.getRemoteHost();
        Integer port = payload.getRemotePort();
        try (Socket socket = new Socket()) {
            try {
                // The Duration is narrowed to int milliseconds for the socket APIs; the same value
                // bounds both the connect and the read.
                int timeoutMillis = (int) payload.getTimeout().toMillis();
                logger.trace("--> Trying to connect to TCP:{}:{}", host, port);
                socket.connect(new InetSocketAddress(host, port), timeoutMillis);
                logger.trace("<-- Successfully connected to TCP:{}:{}", host, port);
                // With this read timeout, a server that never answers makes read throw
                // SocketTimeoutException, an IOException, so the probe is marked failed.
                socket.setSoTimeout(timeoutMillis);
                byte[] testData = payload.getTestData();
                if (testData != null) {
                    // Closing either socket stream closes the socket itself.
                    try (OutputStream os = socket.getOutputStream()) {
                        try (InputStream is = socket.getInputStream()) {
                            logger.debug("--> Sending test data to TCP:{}:{}", host, port);
                            os.write(testData);
                            byte[] buf = new byte[READ_BUFFER_SIZE];
                            // Only one read is made, so a reply arriving in several pieces is cut
                            // to the first piece; a return of -1 when the peer closes leaves
                            // responseText null.
                            int nRead = is.read(buf);
                            if (nRead > 0) {
                                // Decoded with the platform default charset.
                                reading.responseText = new String(Arrays.copyOfRange(buf, 0, nRead));
                                logger.debug("<-- Received response from TCP:{}:{}: \"{}\"", host, port, reading.responseText);
                            }
                        }
                    }
                }

                // Reached only when every step above succeeded; without test data a successful
                // connect alone counts as success.
                reading.success = true;
            } catch (IOException e) {
                reading.success = false;
                reading.errorMessage = ExceptionUtils.getRootCauseMessage(e);
                logger.warn("Unsuccessful test for TCP:{}:{}: {}", host, port, reading.errorMessage);
            }

            return reading;
        } catch (IOException e) {
            // Failure to close the socket
            throw new SensorException(e);
        }
    }
}

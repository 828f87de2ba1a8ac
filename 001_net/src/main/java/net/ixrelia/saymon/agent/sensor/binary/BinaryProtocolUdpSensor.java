/*
 * Sends a hex-encoded request as one UDP datagram and parses the single reply datagram into a map
 * of named string fields. Each call opens a socket bound to the payload's response port, uses it
 * for one send and one receive, and closes it in the finally block. Without parse parameters the
 * reply is returned whole as colon-separated hex. Otherwise branches of field descriptions are
 * tried in order against the same received bytes until one yields fields.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.util.JsonUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryProtocolUdpSensor implements Sensor {
    /**
     * Size of the receive buffer; DatagramSocket.receive truncates any longer datagram to this
     * many bytes.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Same rule as the TCP sensor: one or more hex byte pairs, optionally colon-separated.
     */
    private static final Pattern DATA_FORMAT = Pattern.compile("([0-9a-fA-F]{2})+?(:[0-9a-fA-F]{2})*");
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final BinaryProtocolRequest payload;

    @Override
    public Map<?, ?> getReadings() throws SensorException {
        if (!DATA_FORMAT.matcher(payload.getData()).matches()) {
            throw new SensorException("Invalid input data format.");
        }
        try {
            final String host = payload.getHost();
            final Integer port = payload.getPort();
            // Binding to the response port makes the reply arrive on a known local port; if
            // binding fails, SocketException reaches the outer handler.
            final DatagramSocket socket = new DatagramSocket(payload.getResponsePort());
            try {
                final String message = StringUtils.join(payload.getData().split(":"), "");
                final byte[] binaryData = DatatypeConverter.parseHexBinary(message);
                final int timeout = (int) payload.getTimeout().toMillis();
                final DatagramPacket sendPacket = new DatagramPacket(binaryData, binaryData.length,
                        InetAddress.getByName(host), port);
                // Set before sending, so the single receive below waits at most the timeout; on
                // expiry SocketTimeoutException, an IOException, becomes a SensorException.
                socket.setSoTimeout(timeout);
                socket.send(sendPacket);
                logger.debug("--> Sending data: {}, to UDP:{}:{}", message, host, port);

                byte[] receiveData = new byte[BUFFER_SIZE];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                // Exactly one datagram is read; nothing after it is waited for.
                socket.receive(receivePacket);
                logger.debug("<-- Received binary data, length={}, from=UDP:{}:{}", receivePacket.getLength(),
                        host, port);

                final TypeReference<?> listType = new TypeReference<LinkedList<ArrayList<FieldDescription>>>() {};
                final List<List<FieldDescription>> branchList = Optional.ofNullable((List<List<FieldDescription>>)
                        JsonUtils.from(payload.getParseParams(), listType)).orElse(Collections.emptyList());

                // Copies exactly the received bytes, so parsing never sees the unused zeros left
                // in the 4096-byte array.
                byte[] tempBuff = new byte[receivePacket.getLength()];

                System.arraycopy(receivePacket.getData(), receivePacket.getOffset(),
                        tempBuff, 0, receivePacket.getLength());
                Map<String, String> result = new LinkedHashMap<>();
                Exception parseException = null;
                if (branchList.isEmpty()) {
                    final String responseString = DatatypeConverter.printHexBinary(tempBuff);
                    result.put("response", FieldDescription.HEX_FORMAT.matcher(responseString).replaceAll("$0:"));
                } else {
                    final Iterator<List<FieldDescription>> branchIterator = branchList.iterator();
                    // Every branch reads the same tempBuff, so offsets are absolute within the
                    // datagram, and the first branch that yields a field wins.
                    while (result.isEmpty() && branchIterator.hasNext()) {
                        List<FieldDescription> fieldDescriptions = branchIterator.next();
                        for (FieldDescription fieldDescription : fieldDescriptions) {
                            // When a field name repeats, the first value is kept.
                            if (result.containsKey(fieldDescription.fieldName())) {
                                continue;
                            }
                            try {
                                Integer length = fieldDescription.length();
                                int offset = fieldDescription.offset();
                                String name = fieldDescription.fieldName();
                                if (length == null || length == 0) {
                                    // Takes everything from offset to the end of the datagram;
                                    // subarray clamps, so an offset beyond the length gives an
                                    // empty array.
                                    byte[] hexBytes = ArrayUtils.subarray(tempBuff, offset, tempBuff.length);
                                    result.put(name, fieldDescription.getFieldValue(hexBytes));
                                    continue;
                                }
                                // A field running past the end is shortened rather than failing:
                                // with 10 bytes received, offset 8 and length 4 yield only 2
                                // bytes.
                                byte[] hexBytes = ArrayUtils.subarray(tempBuff, offset, offset + length);
                                result.put(name, fieldDescription.getFieldValue(hexBytes));
                            } catch (Exception e) {
                                // Any exception moves on to the next branch while one remains; in
                                // the last branch it aborts the reading at once.
                                if (branchIterator.hasNext()) {
                                    parseException = e;
                                    result.clear();
                                    break;
                                } else {
                                    throw new SensorException(e);
                                }
                            }
                        }
                    }
                }
                // Reached with a recorded failure only when later branches produced nothing, for
                // instance a final branch with no field descriptions.
                if (result.isEmpty() && parseException != null) {
                    throw new SensorException(parseException);
                }
                return result;
            } catch (IOException e) {
                // Covers host resolution, send and receive errors, including the receive timeout.
                throw new SensorException(e);
            } finally {
                socket.close();
            }
        } catch (SocketException e) {
            // Outside the inner handler, only creating the DatagramSocket can throw this, when the
            // response port cannot be bound.
            throw new SensorException(e);
        }
    }

    public BinaryProtocolUdpSensor(final BinaryProtocolRequest payload) {
        this.payload = payload;
    }
}

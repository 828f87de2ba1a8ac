/*
 * Sends a configured hex byte string as one UDP datagram and waits for a single reply on a local
 * socket bound to the payload's response port. It turns that reply into a map from names to
 * strings. With no parse parameters the reply comes back whole as colon-separated hex. Otherwise
 * JSON branches of field descriptions are tried in order until one yields a field, all against the
 * one datagram received.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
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
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.task.BinaryProtocolPayload;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryProtocolUdpSensor implements Sensor {

    private static final int BUFFER_SIZE = 4096;
    private static final Pattern DATA_FORMAT =
            Pattern.compile("([0-9a-fA-F]{2})+?(:[0-9a-fA-F]{2})*");
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final BinaryProtocolPayload payload;
    private final Gson gson;

    BinaryProtocolUdpSensor(final BinaryProtocolPayload payload, final Gson gson) {
        this.payload = payload;
        this.gson = gson;
    }

    @Override
    public Map getReadings() throws SensorException {
        // Whole-string check on hex pairs, optionally colon-separated, such as "0A:1B".
        if (!DATA_FORMAT.matcher(payload.getData()).matches()) {
            throw new SensorException("Invalid input data format.");
        }
        try {
            final String host = payload.getHost();
            final Integer port = payload.getPort();
            // A failure to bind the response port surfaces as SocketException, caught by the outer
            // handler. Errors after binding go through the inner catch, which still closes the
            // socket.
            DatagramSocket socket = new DatagramSocket(payload.getResponsePort());
            try {
                final String message = StringUtils.join(payload.getData().split(":"), "");
                byte[] binaryData = DatatypeConverter.parseHexBinary(message);
                // The timeout bounds receive below, so a missing reply ends in
                // SocketTimeoutException and then SensorException.
                final int timeout = (int) payload.getTimeout().toMilliseconds();
                DatagramPacket sendPacket =
                        new DatagramPacket(binaryData, binaryData.length, InetAddress.getByName(host), port);
                socket.setSoTimeout(timeout);
                socket.send(sendPacket);
                logger.info("--> Sending data: {}, to UDP:{}:{}", message, host, port);
                // A reply longer than 4096 bytes is cut to this size; the socket discards the
                // rest.
                byte[] receiveData = new byte[BUFFER_SIZE];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                socket.receive(receivePacket);
                logger.info(
                        "<-- Received binary data, length={}, from=UDP:{}:{}", receivePacket.getLength(),
                        host,
                        port
                );
                Type listType = new TypeToken<LinkedList<ArrayList<FieldDescription>>>() {
                }.getType();
                List<List<FieldDescription>> branchList = Optional.fromNullable(
                        (List<List<FieldDescription>>) gson.fromJson(payload.getParseParams(), listType))
                        .or(Collections.<List<FieldDescription>>emptyList());
                // Copying exactly getLength bytes drops the unused tail of the buffer, so
                // open-ended fields see only real reply bytes.
                byte[] tempBuff = new byte[receivePacket.getLength()];
                System.arraycopy(
                        receivePacket.getData(), receivePacket.getOffset(), tempBuff, 0, receivePacket.getLength()
                );
                Map<String, String> result = new LinkedHashMap<String, String>();
                Exception parseException = null;
                // A reply 0A 1B 2C is returned under "response" as "0A:1B:2C".
                if (branchList.isEmpty()) {
                    String responseString = DatatypeConverter.printHexBinary(tempBuff);
                    result.put(
                            "response",
                            FieldDescription.HEX_FORMAT.matcher(responseString).replaceAll("$0:")
                    );
                } else {
                    Iterator<List<FieldDescription>> branchIterator = branchList.iterator();
                    while (result.isEmpty() && branchIterator.hasNext()) {
                        List<FieldDescription> fieldDescriptions = branchIterator.next();
                        for (FieldDescription fieldDescription : fieldDescriptions) {
                            // Duplicate field names within a branch keep their first value.
                            if (result.containsKey(fieldDescription.getFieldName())) {
                                continue;
                            }
                            try {
                                Integer length = fieldDescription.getLength();
                                int offset = fieldDescription.getOffset();
                                String name = fieldDescription.getFieldName();
                                byte[] hexBytes;
                                // Offsets count from the start of the datagram. subarray clips to
                                // the received bytes, so a field past the end yields a short or
                                // empty array instead of an index error. Decoding an empty array
                                // as an integer then fails like any other bad field.
                                if (length != null && length != 0) {
                                    hexBytes = ArrayUtils.subarray(tempBuff, offset, offset + length);
                                    result.put(name, fieldDescription.getFieldValue(hexBytes));
                                } else {
                                    hexBytes = ArrayUtils.subarray(tempBuff, offset, tempBuff.length);
                                    result.put(name, fieldDescription.getFieldValue(hexBytes));
                                }
                            } catch (Exception e) {
                                // Any failure abandons the branch while another remains, keeping
                                // the error for the check after the loop. On the last branch the
                                // error is thrown at once.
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
                // This is reached when an earlier branch failed and the remaining branches, such
                // as an empty field list, produced nothing.
                if (result.isEmpty() && parseException != null) {
                    throw new SensorException(parseException);
                }
                return result;
            } catch (IOException e) {
                throw new SensorException(e);
            } finally {
                socket.close();
            }
        } catch (SocketException e) {
            throw new SensorException(e);
        }
    }

}

/*
 * Sends a hex-encoded request over TCP and turns the reply into a map of named string fields. The
 * request text is checked against DATA_FORMAT, stripped of colons and decoded to bytes. Without
 * parse parameters, the whole reply is returned as colon-separated hex; otherwise the branches in
 * the parse parameters are tried in order on one shared byte buffer, so bytes read for a failed
 * branch are reused by the next. A new socket is made on each call and closed in the finally
 * block, whether the call returns or throws.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryProtocolTcpSensor implements Sensor {

    private static final byte[] INITIAL_BUFFER = new byte[0];
    /**
     * Accepts one or more hex byte pairs, optionally separated by colons, such as 0A0B or 0a:ff; a
     * lone nibble or a trailing colon fails the match.
     */
    private static final Pattern DATA_FORMAT = Pattern.compile("([0-9a-fA-F]{2})+?(:[0-9a-fA-F]{2})*");
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final BinaryProtocolRequest payload;

    @Override
    public Map<?, ?> getReadings() throws SensorException {
        if (!DATA_FORMAT.matcher(payload.getData()).matches()) {
            throw new SensorException("Invalid input data");
        }
        final Socket socket = new Socket();
        final String host = payload.getHost();
        final int port = payload.getPort();

        try {
            // The same timeout bounds the connect and, through setSoTimeout, every later blocking
            // read; a read that times out raises an IOException.
            final int timeout = (int) payload.getTimeout().toMillis();

            logger.debug("--> Trying to connect to TCP socket: {}:{}", host, port);
            socket.connect(new InetSocketAddress(host, port), timeout);
            logger.debug("<-- Successfully connected to TCP socket: {}:{}", host, port);
            socket.setSoTimeout(timeout);

            OutputStream request = socket.getOutputStream();
            // Removing colons turns 0a:ff into 0aff, which parseHexBinary decodes to the two bytes
            // 0x0A and 0xFF.
            final String message = StringUtils.join(payload.getData().split(":"), "");
            final byte[] hexBinary = DatatypeConverter.parseHexBinary(message);
            logger.debug("--> Sending HEX binary data: {}", message);
            request.write(hexBinary);

            Exception parseException = null;
            InputStream response = socket.getInputStream();
            Map<String, String> result = new LinkedHashMap<>();
            TypeReference<?> listType = new TypeReference<LinkedList<ArrayList<FieldDescription>>>() {
            };
            // Parse parameters are a JSON list of branches, each a list of field descriptions; a
            // null result becomes an empty list, which selects whole-reply mode.
            List<List<FieldDescription>> branchList = Optional.ofNullable((List<List<FieldDescription>>)
                    JsonUtils.from(payload.getParseParams(), listType)).orElse(Collections.emptyList());
            if (branchList.isEmpty()) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Reads until the peer closes the stream, so this returns only once the server
                // ends the connection; a read timeout instead throws and becomes a
                // SensorException.
                IOUtils.copy(response, byteArrayOutputStream);
                byte[] hexBytes = byteArrayOutputStream.toByteArray();
                logger.debug("<-- Received HEX binary data: {}", hexBytes);
                String responseString = DatatypeConverter.printHexBinary(hexBytes);
                // HEX_FORMAT puts a colon after every pair except the last, so 0AFF10 becomes
                // 0A:FF:10.
                result.put("response", FieldDescription.HEX_FORMAT.matcher(responseString).replaceAll("$0:"));
            } else {
                // buffer and bytesRead outlive each branch because the stream cannot be rewound,
                // so every branch's offsets count from the first byte of the same accumulated
                // reply.
                byte[] buffer = INITIAL_BUFFER;
                int bytesRead = 0;
                Iterator<List<FieldDescription>> branchIterator = branchList.iterator();
                // Stops at the first branch that yields at least one field; a failing branch
                // clears result so that the next one is tried.
                while (result.isEmpty() && branchIterator.hasNext()) {
                    List<FieldDescription> fieldDescriptions = branchIterator.next();
                    for (FieldDescription fieldDescription : fieldDescriptions) {
                        try {
                            // When a field name repeats, the first value is kept.
                            if (result.containsKey(fieldDescription.fieldName())) {
                                continue;
                            }

                            Integer length = fieldDescription.length();
                            int offset = fieldDescription.offset();
                            String name = fieldDescription.fieldName();

                            if (length == null || length == 0) {
                                // Read remaining data
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // Reads to the end of the stream and takes everything from offset
                                // onward; subarray clamps, so an offset past the end gives an
                                // empty array.
                                IOUtils.copyLarge(response, byteArrayOutputStream);
                                byte[] tempBuffer = byteArrayOutputStream.toByteArray();
                                buffer = ArrayUtils.addAll(buffer, tempBuffer);
                                bytesRead += tempBuffer.length;

                                byte[] hexBytes = ArrayUtils.subarray(buffer, offset, buffer.length);
                                logger.debug("<-- Received HEX binary data: {}", hexBytes);
                                result.put(name, fieldDescription.getFieldValue(hexBytes));
                                continue;
                            }

                            // Only the shortfall is read: with 4 bytes read, offset 2 and length
                            // 6, the field ends at byte 8, so 2 - 4 + 6 = 4 more bytes are
                            // requested.
                            if (offset + length > bytesRead) {
                                int bytesToBeRead = offset - bytesRead + length;
                                byte[] tempBuffer = response.readNBytes(bytesToBeRead);
                                buffer = ArrayUtils.addAll(buffer, tempBuffer);
                                bytesRead += tempBuffer.length;
                                // A short read is the end of stream: the bytes stay in buffer for
                                // the next branch.
                                if (tempBuffer.length < bytesToBeRead) {
                                    throw new EOFException();
                                }
                            }
                            byte[] hexBytes = ArrayUtils.subarray(buffer, offset, offset + length);
                            logger.debug("<-- Received HEX binary data: {}", hexBytes);
                            String fieldValue = fieldDescription.getFieldValue(hexBytes);
                            result.put(name, fieldValue);
                        } catch (Exception e) {
                            // End of stream, or a runtime error while more branches remain,
                            // discards this branch's fields and moves to the next branch. Other
                            // I/O errors, such as a read timeout, do the same.
                            if (e instanceof EOFException || (e instanceof RuntimeException &&
                                    branchIterator.hasNext())) {
                                parseException = e;
                                result.clear();
                                break;
                            } else if (e instanceof IOException) {
                                parseException = e;
                                result.clear();
                                break;
                            } else {
                                // A runtime error in the last branch, such as an unknown field
                                // type or an integer field over zero bytes, ends the whole reading
                                // here.
                                throw new SensorException(e);
                            }
                        }
                    }
                }
            }
            // Throws only when the last branch tried failed and nothing was parsed; branches with
            // no field descriptions leave result empty without a failure, so an empty map is
            // returned.
            if (result.isEmpty() && parseException != null) {
                throw new SensorException(parseException);
            }
            return result;
        } catch (IOException e) {
            // Covers connect, write and whole-reply read failures, including timeouts.
            throw new SensorException(e);
        } finally {
            IOUtils.closeQuietly(socket);
        }
    }


    /**
     * Only stores the request; no connection is made until getReadings runs.
     */
    public BinaryProtocolTcpSensor(final BinaryProtocolRequest payload) {
        this.payload = payload;
    }
}

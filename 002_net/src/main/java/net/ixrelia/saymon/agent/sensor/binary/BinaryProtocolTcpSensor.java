/*
 * Sends a configured hex byte string over a TCP connection and turns the reply into a map from
 * names to strings. With no parse parameters the whole reply is returned as colon-separated hex.
 * Otherwise the JSON parameters give alternative branches, each a list of field descriptions, and
 * the branches are tried in order until one yields a field. Socket bytes are read lazily, only as
 * far as the fields demand, and they are kept for later branches.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryProtocolTcpSensor implements Sensor {

    private static final byte[] INITIAL_BUFFER = ArrayUtils.EMPTY_BYTE_ARRAY;
    /**
     * Whole-string match on hex byte pairs, optionally colon-separated, such as "0A1B" or "0A:1B";
     * anything else is rejected before a connection is opened.
     */
    private static final Pattern DATA_FORMAT =
            Pattern.compile("([0-9a-fA-F]{2})+?(:[0-9a-fA-F]{2})*");
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final BinaryProtocolPayload payload;
    private final Gson gson;

    BinaryProtocolTcpSensor(final BinaryProtocolPayload payload, final Gson gson) {
        this.payload = payload;
        this.gson = gson;
    }

    @Override
    public Map getReadings() throws SensorException {
        if (!DATA_FORMAT.matcher(payload.getData()).matches()) {
            throw new SensorException("Invalid input data");
        }
        Socket socket = new Socket();
        final String host = payload.getHost();
        final int port = payload.getPort();
        try {
            // One millisecond value serves as both the connect timeout and the read timeout set
            // below, so a stalled reply ends in SocketTimeoutException, reported as
            // SensorException.
            final int timeout = (int) payload.getTimeout().toMilliseconds();
            logger.info("--> Trying to connect to TCP socket: {}:{}", host, port);
            socket.connect(new InetSocketAddress(host, port), timeout);
            logger.info("<-- Successfully connected to TCP socket: {}:{}", host, port);
            socket.setSoTimeout(timeout);
            OutputStream request = socket.getOutputStream();
            // Colons are removed before decoding: "0A:1B" becomes "0A1B", then the bytes 0x0A and
            // 0x1B.
            final String message = StringUtils.join(payload.getData().split(":"), "");
            byte[] hexBinary = DatatypeConverter.parseHexBinary(message);
            logger.info("--> Sending HEX binary data: {}", message);
            request.write(hexBinary);
            Exception parseException = null;
            InputStream response = socket.getInputStream();
            Map<String, String> result = new LinkedHashMap<String, String>();
            Type listType = new TypeToken<LinkedList<ArrayList<FieldDescription>>>() {
            }.getType();
            // Gson yields null for absent parse parameters, which becomes an empty list so that
            // the raw-reply path is taken.
            List<List<FieldDescription>> branchList = Optional.fromNullable(
                    (List<List<FieldDescription>>) gson.fromJson(payload.getParseParams(), listType))
                    .or(Collections.<List<FieldDescription>>emptyList());
            // Without layouts the stream is copied until the peer closes it, then printed with a
            // colon after every pair but the last, e.g. "0A1B2C" becomes "0A:1B:2C".
            if (branchList.isEmpty()) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                IOUtils.copy(response, byteArrayOutputStream);
                byte[] hexBytes = byteArrayOutputStream.toByteArray();
                logger.info("<-- Received HEX binary data: {}", hexBytes);
                String responseString = DatatypeConverter.printHexBinary(hexBytes);
                result.put(
                        "response",
                        FieldDescription.HEX_FORMAT.matcher(responseString).replaceAll("$0:")
                );
            } else {
                // buffer and bytesRead hold every byte read so far and survive across branches, so
                // offsets count from the start of the reply and a later branch reuses bytes an
                // earlier one consumed.
                byte[] buffer = INITIAL_BUFFER;
                int bytesRead = 0;
                Iterator<List<FieldDescription>> branchIterator = branchList.iterator();
                while (result.isEmpty() && branchIterator.hasNext()) {
                    List<FieldDescription> fieldDescriptions = branchIterator.next();
                    for (FieldDescription fieldDescription : fieldDescriptions) {
                        try {
                            // A field name already filled in keeps its first value; duplicates are
                            // skipped.
                            if (result.containsKey(fieldDescription.getFieldName())) {
                                continue;
                            }
                            Integer length = fieldDescription.getLength();
                            int offset = fieldDescription.getOffset();
                            String name = fieldDescription.getFieldName();
                            byte[] hexBytes;
                            if (length != null && length != 0) {
                                // Only the missing bytes are read. With offset 4, length 2 and
                                // bytesRead 3, bytesToBeRead is 3, the buffer grows to 6 bytes,
                                // and bytes 4 and 5 are decoded.
                                if (offset + length > bytesRead) {
                                    int bytesToBeRead = offset - bytesRead + length;
                                    byte[] tempBuffer =
                                            sun.misc.IOUtils.readFully(response, bytesToBeRead, true);
                                    buffer = ArrayUtils.addAll(buffer, tempBuffer);
                                    bytesRead += tempBuffer.length;
                                }
                                hexBytes = ArrayUtils.subarray(buffer, offset, offset + length);
                                logger.info("<-- Received HEX binary data: {}", hexBytes);
                                String fieldValue = fieldDescription.getFieldValue(hexBytes);
                                result.put(name, fieldValue);
                            } else {
                                // A null or zero length takes the field from offset to the end of
                                // the stream, reading until the peer closes. Any later field
                                // needing more bytes then hits end of stream.
                                ByteArrayOutputStream byteArrayOutputStream =
                                        new ByteArrayOutputStream();
                                IOUtils.copyLarge(response, byteArrayOutputStream);
                                final byte[] tempBuffer = byteArrayOutputStream.toByteArray();
                                buffer = ArrayUtils.addAll(buffer, tempBuffer);
                                bytesRead += tempBuffer.length;
                                hexBytes = ArrayUtils.subarray(buffer, offset, buffer.length);
                                logger.info("<-- Received HEX binary data: {}", hexBytes);
                                result.put(name, fieldDescription.getFieldValue(hexBytes));
                            }
                        } catch (Exception e) {
                            // An IOException, including EOFException, drops the branch and moves
                            // on, and is thrown after the loop if nothing succeeded. A runtime
                            // error drops the branch only while another remains; otherwise it is
                            // thrown at once, as is any other exception.
                            if ((e instanceof EOFException) || (e instanceof RuntimeException
                                    && branchIterator.hasNext())) {
                                parseException = e;
                                result.clear();
                                break;
                            } else if (e instanceof IOException) {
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
            // An empty map with no recorded error, as from branches without fields, is returned as
            // it is.
            if (result.isEmpty() && parseException != null) {
                throw new SensorException(parseException);
            }
            return result;
        } catch (IOException e) {
            throw new SensorException(e);
        } finally {
            // The socket is closed on every path, including a failed connect.
            IOUtils.closeQuietly(socket);
        }
    }

}

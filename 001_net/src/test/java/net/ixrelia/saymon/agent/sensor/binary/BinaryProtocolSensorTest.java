package net.ixrelia.saymon.agent.sensor.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.Map;

import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.Test;

class BinaryProtocolSensorTest {

    private static Object read(String transport, int port, String parseParams) throws Exception {
        // "data" 01:02 is the two-byte request, bytes 0x01 and 0x02.
        return SensorTestSupport.read("{\"entityId\":\"b\",\"entityType\":\"obj\",\"type\":\"binaryProtocol\",\"payload\":{\"transport\":\""
                + transport + "\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"data\":\"01:02\",\"timeout\":2000,\"parseParams\":"
                + "\"" + parseParams.replace("\"", "\\\"") + "\"}}", new BinaryProtocolSensorFactory());
    }

    /** A 9-byte reply ends the stream before the 20-byte branch is filled, so the next branch parses it. */
    @Test
    void tcpShortReplyFallsToNextBranch() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Closing the socket after the write ends the stream the sensor reads from.
                try (Socket s = server.accept()) {
                    // Replies only if the request's second byte arrived as 2.
                    if (s.getInputStream().readNBytes(2)[1] == 2) {
                        // Nine bytes: a 4-byte integer 7 and five bytes the test expects as
                        // "hello". That is too short for the 20-byte first branch.
                        s.getOutputStream().write(HexFormat.of().parseHex("00000007" + "68656c6c6f"));
                    }
                } catch (Exception ignored) {
                }
            }).start();
            assertEquals(Map.of("code", "7", "name", "hello"), read("TCP", server.getLocalPort(),
                    "[[{\"offset\":0,\"length\":20,\"fieldName\":\"long\",\"fieldType\":\"hex\"}],"
                            + "[{\"offset\":0,\"length\":4,\"fieldName\":\"code\",\"fieldType\":\"integer\"},"
                            + "{\"offset\":4,\"length\":5,\"fieldName\":\"name\",\"fieldType\":\"text\"}]]"));
        }
    }

    /** A branch with an unknown field type is dropped; the next one decodes every field type. */
    @Test
    void udpReplyParsedByFieldTypes() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    server.receive(p);
                    // 0a 80 is expected as 10.5. ff at offset 2 is signed -1. ff 01 little-endian
                    // is 0x01ff = 511. Length 0 takes every byte as hex.
                    byte[] reply = HexFormat.of().parseHex("0a80ff01");
                    server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }).start();
            assertEquals(Map.of("t", "10.5", "i", "-1", "le", "511", "all", "0A:80:FF:01"), read("UDP", server.getLocalPort(),
                    "[[{\"offset\":0,\"length\":2,\"fieldName\":\"x\",\"fieldType\":\"bogus\"}],"
                            + "[{\"offset\":0,\"length\":2,\"fieldName\":\"t\",\"fieldType\":\"custom-hex-fractional\"},"
                            + "{\"offset\":2,\"length\":1,\"fieldName\":\"i\",\"fieldType\":\"integer\"},"
                            + "{\"offset\":2,\"length\":2,\"fieldName\":\"le\",\"fieldType\":\"little-endian-integer\"},"
                            + "{\"offset\":0,\"length\":0,\"fieldName\":\"all\",\"fieldType\":\"hex\"}]]"));
        }
    }
}

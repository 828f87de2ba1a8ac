package net.ixrelia.saymon.agent.sensor.network.remote.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.Test;

class RemoteNetworkPortSensorTest {

    /**
     * The text goes into the JSON unescaped, so it must not hold quotes or backslashes.
     */
    private static RemotePortSensorReading read(String protocol, int port, String text) throws Exception {
        return (RemotePortSensorReading) SensorTestSupport.read("{\"entityId\":\"p\",\"entityType\":\"obj\",\"type\":\"remoteNetworkPort\",\"payload\":"
                + "{\"protocol\":\"" + protocol + "\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"timeout\":2000,\"textData\":\"" + text + "\"}}",
                new RemoteNetworkPortSensorFactory());
    }

    @Test
    void tcpSendsTextAndReadsReplyAndRefusedIsFailure() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // Reads exactly the 4 bytes of "ping" before replying "re:ping".
                    byte[] buf = new byte[4];
                    s.getInputStream().readNBytes(buf, 0, 4);
                    s.getOutputStream().write(("re:" + new String(buf)).getBytes());
                } catch (Exception ignored) {
                }
            });
            peer.start();
            RemotePortSensorReading reading = read("TCP", server.getLocalPort(), "ping");
            assertEquals(true, reading.success);
            assertEquals("re:ping", reading.responseText);
        }
        int closed;
        // Binding and closing right away gives a port nothing listens on.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // A refused connection is reported in the reading, not thrown.
        RemotePortSensorReading refused = read("TCP", closed, "ping");
        assertFalse(refused.success);
        assertNotNull(refused.errorMessage);
    }

    @Test
    void udpSendsTextAndReadsReply() throws Exception {
        // The peer answers one datagram, to whatever address sent it.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    server.receive(p);
                    // Only the received length is used, not the full 64-byte buffer.
                    byte[] reply = ("re:" + new String(p.getData(), 0, p.getLength())).getBytes();
                    server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }).start();
            RemotePortSensorReading reading = read("UDP", server.getLocalPort(), "ping");
            assertEquals(true, reading.success);
            assertEquals("re:ping", reading.responseText);
        }
    }
}

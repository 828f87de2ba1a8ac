package net.ixrelia.saymon.agent.sensor.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.Test;

/** Without a Windows host: the client is built and reaches a loopback HTTP endpoint that refuses it. */
class WinRMSensorTest {

    private static Object read(String url, String auth) {
        return SensorTestSupport.read("{\"entityId\":\"w1\",\"entityType\":\"obj\",\"type\":\"winrm\",\"payload\":{\"url\":\"" + url
                + "\",\"script\":\"Get-Date\",\"auth\":\"" + auth + "\",\"authIdentity\":\"DOM\\\\user\",\"authSecret\":\"pw\"}}", new WinRMSensorFactory());
    }

    @Test
    void ntlmClientReachesTheEndpoint() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
            exchange.sendResponseHeaders(requests.size() == 1 ? 401 : 403, -1);
            exchange.close();
        });
        server.start();
        try {
            assertThrows(SensorException.class, () -> read("http://127.0.0.1:" + server.getAddress().getPort() + "/wsman", "ntlm"));
        } finally {
            server.stop(0);
        }
        assertTrue(requests.get(0).startsWith("POST /wsman "), requests.toString());
        assertTrue(requests.get(1).startsWith("POST /wsman NTLM "), requests.toString());
    }

    @Test
    void onlyNtlmIsAccepted() {
        var e = assertThrows(SensorException.class, () -> read("http://127.0.0.1:1/wsman", "basic"));
        assertEquals("NTLM authentication required", e.getCause().getMessage());
    }

    /** An endpoint that accepts and never answers holds the task no longer than its timeout. */
    @Test
    void silentEndpointTimesOut() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            var task = "{\"entityId\":\"w2\",\"entityType\":\"obj\",\"type\":\"winrm\",\"payload\":{\"url\":\"http://127.0.0.1:"
                    + silent.getLocalPort() + "/wsman\",\"script\":\"Get-Date\",\"timeout\":2,\"auth\":\"ntlm\",\"authIdentity\":\"u\",\"authSecret\":\"pw\"}}";
            assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> assertThrows(SensorException.class, () -> SensorTestSupport.read(task, new WinRMSensorFactory())));
        }
    }
}

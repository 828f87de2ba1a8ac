package net.ixrelia.saymon.agent.sensor.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Base64;

import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.Test;

class HttpSensorTest {

    /**
     * The payload is a whole JSON object, placed unchanged as the task's payload.
     */
    private static HttpRequestSensorReading read(String payload) throws Exception {
        return (HttpRequestSensorReading) SensorTestSupport.read("{\"entityId\":\"h\",\"entityType\":\"obj\",\"type\":\"httpRequest\",\"payload\":"
                + payload + "}", new HttpSensorFactory());
    }

    @Test
    void postWithBasicAuthAndHeaderParsesXmlToJson() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Basic credentials are the Base64 of "u:p".
        String basic = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes());
        server.createContext("/x", exchange -> {
            var h = exchange.getRequestHeaders();
            String body = new String(exchange.getRequestBody().readAllBytes());
            // Status 201 comes back only when method, Basic header, custom header and body all
            // match; anything else gives 400.
            boolean ok = exchange.getRequestMethod().equals("POST") && basic.equals(h.getFirst("Authorization"))
                    && "1".equals(h.getFirst("X-Test")) && body.equals("hi");
            byte[] reply = "<r><v>5</v></r>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(ok ? 201 : 400, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            HttpRequestSensorReading reading = read("{\"httpRequestUrl\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/x\",\"httpRequestMethod\":\"POST\",\"httpRequestHeaders\":{\"X-Test\":\"1\"},\"httpRequestBody\":\"hi\","
                    + "\"convertXmlToJson\":true,\"httpAuth\":\"basic\",\"httpAuthIdentity\":\"u\",\"httpAuthSecret\":\"p\"}");
            assertEquals(201, reading.statusCode);
            // The XML reply comes back as JSON, with the text "5" turned into the number 5.
            assertEquals("{\"r\":{\"v\":5}}", reading.body);
        } finally {
            server.stop(0);
        }
    }

    /** A redirect to another host name does not get the task's credentials. */
    @Test
    void redirectToOtherHostGoesWithoutCredentials() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/start", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/next");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/next", exchange -> {
            // String.valueOf of a missing header gives "null", so a body of "null" means no
            // Authorization header reached /next.
            byte[] reply = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            HttpRequestSensorReading reading = read("{\"httpRequestUrl\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/start\",\"httpRequestMethod\":\"GET\",\"httpAuth\":\"basic\",\"httpAuthIdentity\":\"u\",\"httpAuthSecret\":\"p\"}");
            assertEquals("null", reading.body);
        } finally {
            server.stop(0);
        }
    }

    /** The body is decoded with the charset that the response declares. */
    @Test
    void bodyDecodedWithDeclaredCharset() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // These bytes decode to the same text only with windows-1251, not with UTF-8.
            byte[] reply = "Привет".getBytes("windows-1251");
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=windows-1251");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("Привет", read("{\"httpRequestUrl\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/\",\"httpRequestMethod\":\"GET\"}").body);
        } finally {
            server.stop(0);
        }
    }

    /** A server that accepts and never answers fails the request after the task's timeout. */
    @Test
    void silentServerTimesOut() throws Exception {
        // With backlog 1 and no accept, the connection still opens but nothing is ever answered.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The 5-second cap fails the test if the task's timeout is not applied and the read
            // hangs.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(SensorException.class,
                    () -> read("{\"httpRequestUrl\":\"http://127.0.0.1:" + silent.getLocalPort() + "/\",\"httpRequestMethod\":\"GET\",\"timeout\":1}")));
        }
    }
}

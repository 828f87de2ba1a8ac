package net.ixrelia.saymon.agent.sensor.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLCheckSensorTest {

    private static HttpsServer server;

    @BeforeAll
    static void startHttps(@TempDir Path dir) throws Exception {
        Path ks = dir.resolve("ks.p12");
        // keytool of the running JDK makes a self-signed EC key for CN=localhost with SAN
        // dns:localhost, valid 10 days; waitFor keeps the keystore from being read before it is
        // written.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", ks.toString(),
                "-storepass", "secret", "-alias", "a", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "10")
                .inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(Files.newInputStream(ks), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only a key manager is given; trust managers and random source stay default.
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopHttps() {
        server.stop(0);
    }

    private static SSLCertificateInfo read(String payload) throws Exception {
        // The URL has no path; any payload fragment must start with its own comma.
        return (SSLCertificateInfo) SensorTestSupport.read("{\"entityId\":\"s\",\"entityType\":\"obj\",\"type\":\"sslCheck\",\"payload\":{\"url\":\"https://127.0.0.1:"
                + server.getAddress().getPort() + "\"" + payload + "}}", new SSLCheckSensorFactory());
    }

    @Test
    void readsCertificateAndStatus() throws Exception {
        SSLCertificateInfo info = read("");
        assertEquals("CN=localhost", info.getSubject());
        assertEquals("localhost", info.getSubjectAltNames());
        assertEquals(204, info.getHttpStatus());
        // A 10-day certificate read just after creation has slightly under 10 days left, which
        // comes out as 9 whole days.
        assertEquals(9, info.getDaysUntilExpiration());
    }

    /** The proxy answers 407 until the CONNECT carries the task's proxy credentials. */
    @Test
    void tunnelsThroughProxyWithCredentials() throws Exception {
        // A one-connection CONNECT proxy: it answers 407 until a header carries Basic "pu:pp",
        // then opens the target and pipes both ways.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket client = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    OutputStream out = client.getOutputStream();
                    while (true) {
                        String connect = in.readLine();
                        boolean authorized = false;
                        // Reads headers up to the blank line that ends the CONNECT request.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            authorized |= line.equals("Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes()));
                        }
                        if (!authorized) {
                            out.write("HTTP/1.1 407 Auth\r\nProxy-Authenticate: Basic realm=\"p\"\r\nContent-Length: 0\r\n\r\n".getBytes());
                            // Only one connection is ever accepted, so the client must retry with
                            // credentials on the same connection.
                            continue;
                        }
                        // The request line "CONNECT host:port HTTP/1.1" gives host and port.
                        String[] target = connect.split(" ")[1].split(":");
                        Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
                        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                        // Server-to-client copying runs on its own thread while this thread copies
                        // client-to-server.
                        new Thread(() -> {
                            try {
                                upstream.getInputStream().transferTo(out);
                            } catch (Exception ignored) {
                            }
                        }).start();
                        client.getInputStream().transferTo(upstream.getOutputStream());
                        return;
                    }
                } catch (Exception ignored) {
                }
            });
            thread.start();
            SSLCertificateInfo info = read(",\"proxyEnabled\":true,\"proxyUrl\":\"http://127.0.0.1:" + proxy.getLocalPort()
                    + "\",\"proxyAuth\":\"BASIC\",\"proxyAuthIdentity\":\"pu\",\"proxyAuthSecret\":\"pp\"");
            assertEquals("CN=localhost", info.getSubject());
        }
    }
}

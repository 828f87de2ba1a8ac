/*
 * Supplies sensors for sslCheck tasks that report a server's TLS certificate. getReadings
 * normalizes the endpoint to a URI, rejects plain http, picks the port and builds an optional
 * proxy. It then opens a TCP socket directly, through the JDK proxy, or through a ProxyClient
 * tunnel when an HTTP proxy needs credentials. A TLS layer that accepts any certificate is put
 * over that socket, the handshake runs and the leaf certificate's details are read. For https
 * endpoints a GET / is also sent to capture the HTTP status. Every failure is rethrown as
 * SensorException.
 */
package net.ixrelia.saymon.agent.sensor.http;

import jakarta.annotation.Nonnull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.RequiredArgsConstructor;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.classic.ProxyClient;
import org.apache.hc.core5.http.HttpHost;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SSLCheckSensorFactory implements SensorFactory<CertificateCheckRequest> {

  private static final Logger log = LoggerFactory.getLogger(SSLCheckSensorFactory.class);

  /**
   * Thirty seconds, used both as the connect timeout and as the read timeout on the socket.
   */
  private static final int SOCKET_TIMEOUT = 30_000;

  @Override
  public Sensor createSensor(@Nonnull final CertificateCheckRequest payload) {
    return new CertificateCheckSensor(payload);
  }

  @Override
  public SensorTaskType getTaskType() {
    return SensorTaskType.sslCheck;
  }

  @RequiredArgsConstructor
  public static class CertificateCheckSensor implements Sensor {
    // SimpleDateFormat is not thread-safe and sensors run concurrently: one per thread.
    private static final ThreadLocal<DateFormat> ISO8601_DATE_FORMAT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"));

    /**
     * Enabled on the TLS socket when the request lists no protocols of its own.
     */
    private static final String[] allProtocols = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};

    private final CertificateCheckRequest payload;

    @Override
    public SSLCertificateInfo getReadings() throws SensorException {
      try {
        URI uri = prepareUri(this.payload.getEndpoint());
        if ("http".equals(uri.getScheme())) {
          throw new IllegalArgumentException("HTTP protocol is NOT allowed for SSL connections");
        }

        String host = uri.getHost();
        String httpHost = null;
        int port = uri.getPort();
        if ("https".equals(uri.getScheme())) {
          host = httpHost = uri.getHost();
          // rewrite with non-defaults
          if (port > 0) {
            httpHost = httpHost.concat(":").concat(Integer.toString(port));
          }
          if (port == -1) {
            port = 443;
          }
        }

        Proxy proxy = createProxy();
        return checkCertificate(host, port, httpHost, proxy);
      } catch (Exception e) {
        throw new SensorException(e);
      }
    }

    /**
     * Returns Proxy.NO_PROXY when the proxy is disabled; otherwise the proxy URL and its scheme
     * are required.
     */
    private Proxy createProxy() throws IOException {
      if (payload.isProxyEnabled()) {
        String proxyUrl = payload.getProxyUrl();
        Objects.requireNonNull(proxyUrl, "Proxy URL required");
        URI uri = URI.create(proxyUrl);

        String scheme = uri.getScheme();
        Objects.requireNonNull(scheme, "URL scheme required");
        String host = uri.getHost();

        return createProxy(uri, scheme, host);
      }

      return Proxy.NO_PROXY;
    }

    @NotNull
    private static Proxy createProxy(final URI uri, final String scheme, final String host) throws IOException {
      // detect port by default
      int port = uri.getPort();
      if (port == -1) {
        if ("http".equals(scheme)) {
          port = 80;
        } else if ("https".equals(scheme)) {
          port = 443;
        } else if ("socks".equals(scheme)) {
          port = 1080;
        } else {
          throw new IllegalArgumentException("Unknown proxy port for scheme=" + scheme);
        }
      }

      return createProxy(scheme, host, port);
    }

    @NotNull
    private static Proxy createProxy(final String scheme, final String host, final int port)
        throws IOException {
      Proxy.Type type;
      if ("http".equals(scheme) || "https".equals(scheme)) {
        type = Proxy.Type.HTTP;
      } else if ("socks".equals(scheme)) {
        type = Proxy.Type.SOCKS;
      } else {
        throw new IllegalArgumentException("Unknown proxy type for scheme=" + scheme);
      }

      return new Proxy(type, new InetSocketAddress(host, port));
    }

    private static URI prepareUri(final String endpoint) {
      if (endpoint.contains("://")) {
        return URI.create(endpoint);
      }

      String host;
      int port;
      if (endpoint.contains(":")) {
        String[] hostPort = endpoint.split(":");
        host = hostPort[0];
        port = Integer.parseInt(hostPort[1]);
      } else {
        host = endpoint;
        port = 443;    // by default, create SSL connection
      }
      return URI.create(String.format("tcp://%s:%d", host, port));
    }


    private SSLCertificateInfo checkCertificate(String host, int port, String httpHost, Proxy proxy) throws Exception {
      Socket socket;
      Authentication proxyAuth = this.payload.getProxyAuth();
      // The tunnel is used only when an HTTP proxy requires credentials; direct connections, SOCKS
      // and unauthenticated HTTP proxies go through new Socket(proxy).
      if (proxy.type() == Proxy.Type.HTTP && proxyAuth.requireAuthorization()) {
        // The JDK's tunnel does not answer a 407 with credentials, so ProxyClient makes this one.
        InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
        socket = new ProxyClient().tunnel(new HttpHost(proxyAddress.getHostString(), proxyAddress.getPort()),
            new HttpHost(host, port), new UsernamePasswordCredentials(proxyAuth.getUsername(), proxyAuth.getSecret().toCharArray()));
        socket.setSoTimeout(SOCKET_TIMEOUT);
      } else {
        socket = new Socket(proxy);
        socket.setSoTimeout(SOCKET_TIMEOUT);
        InetSocketAddress address = new InetSocketAddress(host, port);
        try {
          socket.connect(address, SOCKET_TIMEOUT);
        } catch (IOException e) {
          // The socket is closed here because the try-with-resources below only takes ownership
          // after a successful connect.
          socket.close();
          throw e;
        }
      }

      // A trust manager that accepts any chain lets the handshake finish for self-signed, expired
      // or mismatched certificates, so their details can still be reported.
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, new TrustManager[] { new TrustAllCertificates() },
          new SecureRandom());
      SSLSocketFactory factory = sc.getSocketFactory();

      // autoClose true makes closing the TLS socket also close the underlying one; both are listed
      // as resources so both get closed.
      try (socket; SSLSocket sslSocket = (SSLSocket) factory.createSocket(
          socket, host, port, true)) {
        if (this.payload.getSslSupportedProtocols().isEmpty()) {
          sslSocket.setEnabledProtocols(allProtocols);
        } else {
          sslSocket.setEnabledProtocols(this.payload.getSslSupportedProtocols().toArray(new String[0]));
        }
        sslSocket.startHandshake();

        SSLSession session = sslSocket.getSession();
        Certificate[] certificates = session.getPeerCertificates();
        // The first peer certificate is the server's own certificate.
        X509Certificate cert = (X509Certificate) certificates[0];

        // DAYS.between truncates, so a notAfter 10.5 days ahead gives 10 and one half a day past
        // gives 0.
        int daysUntilExpiration = (int) ChronoUnit.DAYS.between(Instant.now(), cert.getNotAfter().toInstant());

        int httpStatus = 0;
        // Only https endpoints are probed; other endpoints report status 0.
        if (httpHost != null) {
          httpStatus = doGetHttpStatus(sslSocket, httpHost);
        }

        return SSLCertificateInfo.builder()
            .sslProtocol(session.getProtocol())
            .version(cert.getVersion())
            .serialNumber(cert.getSerialNumber().toString())
            .issuer(cert.getIssuerX500Principal().getName())
            .subject(cert.getSubjectX500Principal().getName())
            .notBefore(ISO8601_DATE_FORMAT.get().format(cert.getNotBefore()))
            .notAfter(ISO8601_DATE_FORMAT.get().format(cert.getNotAfter()))
            .subjectAltNames(collectAltNames(cert).orElse(null))
            .daysUntilExpiration(daysUntilExpiration)
            .httpStatus(httpStatus).build();
      }
    }

    /**
     * Writes a minimal HTTP/1.1 request over the TLS socket and parses the status line, so
     * "HTTP/1.1 200 OK" yields 200. A status line with another version prefix, no line, or any
     * exception yields 0. Closing the streams also closes the socket.
     */
    private static int doGetHttpStatus(Socket socket, String targetHost) {
      try {
        try (OutputStream os = socket.getOutputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
          os.write("GET / HTTP/1.1\r\n".getBytes());
          os.write(("Host: " + targetHost + "\r\n").getBytes());
          os.write("\r\n".getBytes());
          os.flush();

          String line = reader.readLine();
          if (line != null && line.startsWith("HTTP/1.1")) {
            String[] parts = line.split(" ");
            if (parts.length > 1) {
              return Integer.parseInt(parts[1]);
            }
          }
        }
      } catch (Exception e) {
        // Failures are only logged so the certificate data is still returned.
        log.warn("Unable to get HTTP status using SSL connection");
      }

      return 0;
    }

    /**
     * Each alternative-name entry is a list of [type, value]. Only entries whose value is a
     * String, such as DNS names and IP addresses, are kept and then joined with commas. No names,
     * no string values, or a parsing exception all give an empty result.
     */
    private static Optional<String> collectAltNames(X509Certificate cert) {
      try {
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
          List<String> result = new ArrayList<>();
          for (List<?> item : altNames) {
            Object value = item.get(1);
            if (!(value instanceof String)) {
              continue;
            }
            result.add((String) value);
          }
          if (!result.isEmpty()) {
            return Optional.of(String.join(",", result));
          }
        }
      } catch (Exception exception) {}
      return Optional.empty();
    }

    /**
     * Accepts any client or server chain without checking it and advertises no accepted issuers.
     */
    private static class TrustAllCertificates
        implements X509TrustManager {
      @Override
      public void checkClientTrusted(X509Certificate[] certs, String authType) {}

      @Override
      public void checkServerTrusted(X509Certificate[] certs, String authType) {}

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }
  }
}

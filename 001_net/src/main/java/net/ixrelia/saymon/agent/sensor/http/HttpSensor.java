/*
 * Performs one HTTP request per getReadings call and turns the response into an
 * HttpRequestSensorReading. getReadings builds a fresh client through createHttpClient, which sets
 * timeouts, auth schemes, target and proxy credentials and SSL. It then builds the request through
 * createRequest and times first the response head and then, in handleResponseBody, the body. The
 * body is decoded by its declared charset, decoded again by an XML prolog's encoding when that
 * differs from the platform default, and may be converted from XML to JSON. getReadings reports
 * any exception as a SensorException, and it closes the client and the response after each call.
 */
package net.ixrelia.saymon.agent.sensor.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.Authentication;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.BearerToken;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.StandardAuthScheme;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.BearerSchemeFactory;
import org.apache.hc.client5.http.impl.auth.CredentialsProviderBuilder;
import org.apache.hc.client5.http.impl.auth.DigestSchemeFactory;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONException;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpSensor implements Sensor {

    // Only encoding
    private static final Pattern XML_PROLOG_PATTERN =
            Pattern.compile("<\\?xml(?: \\w*=\".*\"\\s+)encoding=\"([^ ]*)\".*");

    private static final Logger logger = LoggerFactory.getLogger(HttpSensor.class);

    /**
     * Methods that may carry a request body; nonBodyMethods lists the ones sent without one.
     * Matching is case-sensitive, so "get" is rejected in createRequest.
     */
    private static final Set<String> bodyMethods =
            Set.of("POST", "PUT", "PATCH");
    private static final Set<String> nonBodyMethods =
            Set.of("GET", "HEAD", "DELETE");
    /**
     * Registers the four schemes the client may negotiate. preferredAuthSchemes below gives the
     * order in which they are tried when a server offers several: Basic first, NTLM last.
     */
    private static final Registry<AuthSchemeFactory> authSchemeFactoryRegistry
            = RegistryBuilder.<AuthSchemeFactory>create()
            .register(StandardAuthScheme.BASIC, BasicSchemeFactory.INSTANCE)
            .register(StandardAuthScheme.DIGEST, DigestSchemeFactory.INSTANCE)
            .register(StandardAuthScheme.BEARER, BearerSchemeFactory.INSTANCE)
            .register(StandardAuthScheme.NTLM, NTLMSchemeFactory.INSTANCE)
            .build();
    private static final List<String> preferredAuthSchemes = List.of(StandardAuthScheme.BASIC,
            StandardAuthScheme.DIGEST, StandardAuthScheme.BEARER, StandardAuthScheme.NTLM);

    private final HttpSensorRequest payload;

    HttpSensor(HttpSensorRequest payload) {
        this.payload = payload;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // The result schema is derived from the same class that getReadings returns.
        return Optional.of(ResultMetadata.fromClass(HttpRequestSensorReading.class));
    }

    /**
     * Times two phases separately: from just before execute until status and headers are read, and
     * then reading the body. A response without an entity leaves body null and responseTimeBodyMs
     * at zero, so the total equals the head time.
     */
    @Override
    public BaseSensorReading getReadings() throws SensorException {
        HttpRequestSensorReading sensorReading = new HttpRequestSensorReading();

        // A new client with its own connection manager is built and closed on every reading, so no
        // connection is kept between polls.
        try (CloseableHttpClient httpClient = createHttpClient()) {
            ClassicHttpRequest request = createRequest();

            logger.debug("--> Sending HTTP request (payload={})", payload);

            // Wall-clock time taken before execute, so the head time includes connecting, the TLS
            // handshake, authentication round trips and any redirects.
            long startTime = System.currentTimeMillis();
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                sensorReading.statusCode = response.getCode();
                sensorReading.statusText = response.getReasonPhrase();
                // The merge function keeps the first value of a repeated header name and avoids
                // the IllegalStateException that toMap throws on duplicate keys.
                sensorReading.headers = Arrays.stream(response.getHeaders())
                        .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue, (first, second) -> first));

                String responseBody = "";

                sensorReading.responseTimeResponseMs = System.currentTimeMillis() - startTime;
                // Restarting the clock here keeps the time to the response head out of the body
                // time.
                startTime = System.currentTimeMillis();

                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseBody = handleResponseBody(httpEntity, startTime, sensorReading);
                }
                sensorReading.responseTimeMs = sensorReading.responseTimeResponseMs
                        + sensorReading.responseTimeBodyMs;

                logger.debug("<-- Received HTTP response: {} {} {}",
                        sensorReading.statusCode, sensorReading.statusText,
                        StringUtils.isNotBlank(responseBody) ? "\n" + StringUtils.abbreviate(responseBody, Constants.RESULT_TRIM_SIZE) : "");
            }
        } catch (Exception e) {
            // Covers a SensorException from createRequest or configureSsl, an
            // IllegalArgumentException from a bad URL or auth type, and I/O and timeout errors,
            // each wrapped with its cause.
            throw new SensorException(e);
        }

        return sensorReading;
    }

    /**
     * Only the six methods in the two sets are accepted. Any other name, such as a lower-case one,
     * fails with SensorException before any URI or header is applied.
     */
    private ClassicHttpRequest createRequest() throws SensorException {
        ClassicRequestBuilder requestBuilder;

        String methodName = payload.getHttpRequestMethod();

        if (nonBodyMethods.contains(methodName)) {
            requestBuilder = ClassicRequestBuilder.create(methodName);
        } else if (bodyMethods.contains(methodName)) {
            requestBuilder = ClassicRequestBuilder.create(methodName);

            String httpRequestBody = payload.getHttpRequestBody();
            // A null body sends the request without an entity.
            if (httpRequestBody != null) {
                // TODO: detect Content-Type
                HttpEntity httpEntity = new StringEntity(httpRequestBody, (ContentType) null);
                requestBuilder.setEntity(httpEntity);
            }
        } else {
            throw new SensorException("Unsupported HTTP method: " + methodName);
        }

        try {
            // The URL text is used as given, with no encoding; malformed syntax becomes a
            // SensorException.
            requestBuilder.setUri(new URI(payload.getHttpRequestUrl()));
        } catch (URISyntaxException e) {
            throw new SensorException(e);
        }

        // addHeader appends, so a header name configured here does not remove any other header of
        // that name.
        for (Map.Entry<String, String> header : payload.getHttpRequestHeaders().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }

        return requestBuilder.build();
    }

    /**
     * Reads the whole entity into memory and decodes it. responseBodyMs is set right after that
     * first decoding, so the XML re-decoding and the JSON conversion are not counted. Returns the
     * decoded text even when the reading's body is left unset.
     */
    private String handleResponseBody(HttpEntity httpEntity,
                                      long startTime,
                                      HttpRequestSensorReading sensorReading)
            throws Exception {
        String responseBody;
        String contentType = httpEntity.getContentType();
        // Substring match, so text/xml, application/xml and application/atom+xml all count as XML.
        boolean isXmlContent = contentType != null && contentType.contains("xml");

        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            httpEntity.writeTo(byteArrayOutputStream);

            // parseLenient tolerates a null or malformed header; when it yields no charset, the
            // platform default is used.
            responseBody = byteArrayOutputStream.toString(
                    ContentType.getCharset(ContentType.parseLenient(contentType), Charset.defaultCharset()));
            sensorReading.responseTimeBodyMs = System.currentTimeMillis() - startTime;

            if (isXmlContent) {
                // Example: a prolog with encoding="utf-8" yields UTF-8, which equals a UTF-8
                // platform default, so the first decoding is kept.
                Matcher matcher = XML_PROLOG_PATTERN.matcher(responseBody);
                if (matcher.find()) {
                    try {
                        String defaultCharsetName = Charset.defaultCharset().toString();
                        String matchedCharsetName = matcher.group(1).toUpperCase();
                        if (!defaultCharsetName.equals(matchedCharsetName)) {
                            // Decodes the same bytes again with the prolog's charset. The test
                            // above compares against the platform default, not against the charset
                            // used by the first decoding.
                            responseBody = byteArrayOutputStream.toString(matchedCharsetName);
                        }
                    } catch (UnsupportedCharsetException e) {
                        throw new SensorException(e);
                    }
                }
            }
        }

        // A null includeResponseBody counts as true; only an explicit FALSE leaves body null and
        // skips the Content-Type rewrite below.
        if (!Boolean.FALSE.equals(payload.getIncludeResponseBody())) {
            sensorReading.body = responseBody;

            var forceParse = payload.getForceParse();
            String jsonContentType = "application/json";
            // XML is converted only when the response itself is XML; ForceParse.XML on other
            // content leaves body and headers as received.
            if (forceParse == HttpSensorRequest.ForceParse.XML && isXmlContent) {
                try {
                    sensorReading.body = XML.toJSONObject(sensorReading.body).toString();
                    // Replaces the response's Content-Type entry so the reading describes the
                    // converted body as JSON.
                    sensorReading.headers.put("Content-Type", jsonContentType);
                } catch (JSONException e) {
                    throw new SensorException(e);
                }
            } else if (forceParse == HttpSensorRequest.ForceParse.JSON) {
                // JSON mode changes only the reported Content-Type; the body text is kept
                // unchanged.
                sensorReading.headers.put("Content-Type", jsonContentType);
            }
        }
        // Returns the text before any XML-to-JSON conversion; getReadings uses it only for
        // logging.
        return responseBody;
    }

    /**
     * Target credentials are scoped to the request URL's host and proxy credentials to the proxy's
     * host, both in one shared provider.
     */
    private CloseableHttpClient createHttpClient() {
        HttpClientBuilder builder = HttpClients.custom();
        CredentialsProviderBuilder credsProviderBuilder = CredentialsProviderBuilder.create();

        // One payload timeout applies separately to leasing a connection, connecting and waiting
        // for response data. Example: 10 s gives 10000 ms for each limit, so the three together
        // can exceed 10 s.
        long timeout = payload.getTimeout().toMillis();
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(timeout))
                .setConnectTimeout(Timeout.ofMilliseconds(timeout))
                .setResponseTimeout(Timeout.ofMilliseconds(timeout))
                .setTargetPreferredAuthSchemes(preferredAuthSchemes)
                .setProxyPreferredAuthSchemes(preferredAuthSchemes)
                .build();
        builder.setDefaultRequestConfig(requestConfig);
        builder.setDefaultAuthSchemeRegistry(authSchemeFactoryRegistry);

        if (payload.getAuth().requireAuthorization()) {
            HttpHost target = createHttpHost(payload.getHttpRequestUrl());
            addCredentials(credsProviderBuilder, target, payload.getAuth());

            // Besides the challenge-driven credentials, an interceptor adds a Basic or Bearer
            // header up front, so the first request is sent already authorized.
            fixPreemptiveAuthentication(builder, payload.getAuth(), target);
        }

        if (payload.isProxyEnabled()) {
            // A malformed proxy URL throws IllegalArgumentException from URI.create, which
            // getReadings reports as SensorException.
            HttpHost proxy = createHttpHost(payload.getProxyUrl());
            builder.setProxy(proxy);
            if (payload.getProxyAuth().requireAuthorization()) {
                addCredentials(credsProviderBuilder, proxy, payload.getProxyAuth());
            }
        }

        builder.setDefaultCredentialsProvider(credsProviderBuilder.build());

        configureSsl(builder, payload.isSslAllowUntrusted(), payload.getSslSupportedProtocols());

        return builder.build();
    }

    /**
     * Runs before the other request interceptors on each request, redirects included, and rebuilds
     * the header from auth each time. Basic encodes "username:secret" in Base64 with the platform
     * charset; for example "user:pw" gives "Basic dXNlOnB3". Bearer sends the username field as
     * the token. Other types add nothing here.
     */
    private void fixPreemptiveAuthentication(HttpClientBuilder builder, Authentication auth, HttpHost target) {
        builder.addRequestInterceptorFirst((request, entity, context) -> {
            String header = null;
            if (auth.getType() == Authentication.Type.BASIC) {
                String up = String.format("%s:%s", auth.getUsername(), auth.getSecret());
                String b64 = new String(Base64.getEncoder().encode(up.getBytes()));
                header = String.format("Basic %s", b64);
            } else if (auth.getType() == Authentication.Type.BEARER) {
                header = String.format("Bearer %s", auth.getUsername());
            }
            // Only requests to the task's own host carry it, not those that a redirect sends elsewhere.
            if (header != null && target.getHostName().equalsIgnoreCase(request.getAuthority().getHostName())) {
                // Hosts are compared case-insensitively, without port or scheme. setHeader
                // replaces any Authorization header supplied among the configured headers.
                request.setHeader("Authorization", header);
            }
        });
    }

    private static HttpHost createHttpHost(String value) {
        URI uri = URI.create(value);
        return HttpHost.create(uri);
    }

    /**
     * AUTO registers the same credentials under NTLM, Bearer, Basic and Digest, each in its own
     * scope, so whichever of these schemes the server challenges with finds a match. A null realm
     * in the scope matches any realm.
     */
    private static void addCredentials(CredentialsProviderBuilder credsProviderBuilder,
                                       HttpHost host,
                                       Authentication auth) {
        if (auth.getType() == Authentication.Type.AUTO) {
            addCredentials(credsProviderBuilder, host, Authentication.copy(auth, Authentication.Type.NTLM));
            addCredentials(credsProviderBuilder, host, Authentication.copy(auth, Authentication.Type.BEARER));
            addCredentials(credsProviderBuilder, host, Authentication.copy(auth, Authentication.Type.BASIC));
            addCredentials(credsProviderBuilder, host, Authentication.copy(auth, Authentication.Type.DIGEST));
        } else {
            Credentials creds;
            String authScheme;
            if (auth.getType() == Authentication.Type.NTLM) {
                // The secret must be non-null for NTLM, Basic and Digest, because toCharArray is
                // called on it.
                creds = new NTCredentials(auth.getUsername(), auth.getSecret().toCharArray(),
                        auth.getWorkstation(), auth.getDomain());
                authScheme = StandardAuthScheme.NTLM;
            } else if (auth.getType() == Authentication.Type.BEARER) {
                // The username field is used as the token; the secret is not read.
                creds = new BearerToken(auth.getUsername());
                authScheme = StandardAuthScheme.BEARER;
            } else if (auth.getType() == Authentication.Type.BASIC) {
                creds = new UsernamePasswordCredentials(auth.getUsername(), auth.getSecret().toCharArray());
                authScheme = StandardAuthScheme.BASIC;
            } else if (auth.getType() == Authentication.Type.DIGEST) {
                creds = new UsernamePasswordCredentials(auth.getUsername(), auth.getSecret().toCharArray());
                authScheme = StandardAuthScheme.DIGEST;
            } else {
                // getReadings reports this as SensorException.
                throw new IllegalArgumentException("Unsupported Authentication scheme:" + auth.getType());
            }

            AuthScope authScope = new AuthScope(host.getSchemeName(),
                    host.getHostName(),
                    host.getPort(),
                    null,
                    authScheme);
            credsProviderBuilder.add(authScope, creds);
        }
    }

    /**
     * With trustAll set, any certificate chain is accepted and host name checks are skipped;
     * otherwise the default trust material and the client's default verifier apply. An empty
     * protocol list passes null, which leaves protocol choice to the SSL context defaults. The
     * null cipher list keeps the default cipher suites.
     */
    private static void configureSsl(HttpClientBuilder builder, boolean trustAll, Collection<String> supportedProtocols)
            throws SensorException {
        try {
            var sslContextBuilder =
                    SSLContextBuilder.create();
            HostnameVerifier hostnameVerifier = null;
            if (trustAll) {
                sslContextBuilder.loadTrustMaterial(new TrustAllStrategy());
                hostnameVerifier = new NoopHostnameVerifier();
            }

            var sslConnectionFactory = new SSLConnectionSocketFactory(sslContextBuilder.build(),
                    supportedProtocols.isEmpty() ? null : supportedProtocols.toArray(new String[0]), null,
                    hostnameVerifier);

            // Only http and https are registered, so a URL with any other scheme cannot be
            // connected.
            Registry<ConnectionSocketFactory> socketFactoryRegistry =
                    RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", sslConnectionFactory)
                            .build();

            // A basic connection manager holds a single connection, which matches the one request
            // each client sends.
            builder.setConnectionManager(new BasicHttpClientConnectionManager(socketFactoryRegistry));

        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            throw new SensorException(e);
        }
    }
}

/*
 * Sends one HTTP request described by an HttpRequestPayload and turns the response into an
 * HttpRequestSensorReading. getReadings checks the method, builds the request with URI, headers
 * and an optional body, then asks createHttpClientBuilder for a fresh client set up with the
 * payload timeout and the TLS options. The client and the response are closed by
 * try-with-resources when the call ends. The response body is read fully, decoded, and for XML
 * optionally converted to JSON, then stored with the status, the headers and the time from sending
 * to the end of reading.
 */
package net.ixrelia.saymon.agent.sensor.http;

import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.task.HttpRequestPayload;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONException;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses Apache HTTP components.
 */
class HttpRequestSensor implements Sensor
{
    /**
     * Captures the encoding value of an XML prolog in group 1; the non-capturing group expects
     * exactly one attribute and its trailing whitespace before encoding, e.g. <?xml version="1.0"
     * encoding="UTF-8"?> gives UTF-8.
     */
    private static final Pattern XML_PROLOG_PATTERN = Pattern.compile("<\\?xml(?: \\w*=\".*\"\\s+)encoding=\"([^ ]*)\".*");

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Method names are matched case-sensitively, so "get" is rejected; only names in the body set
     * may carry a payload body.
     */
    private final Set<String> bodyMethods = ImmutableSet.<String>builder().add("POST").add("PUT").add("PATCH").build();
    private final Set<String> nonBodyMethods = ImmutableSet.<String>builder().add("GET").add("HEAD").add("DELETE").build();

    private final HttpRequestPayload payload;

    HttpRequestSensor(HttpRequestPayload payload)
    {
        this.payload = payload;
    }

    @Override
    public BaseSensorReading getReadings() throws SensorException
    {
        RequestBuilder requestBuilder;

        final String methodName = payload.getHttpRequestMethod();
        // A null method name is in neither set, so it ends in the Unsupported HTTP method
        // exception, as OPTIONS does.
        if (this.nonBodyMethods.contains(methodName))
        {
            // If HTTP method does not contain the body
            requestBuilder = RequestBuilder.create(methodName);
        }
        else if (this.bodyMethods.contains(methodName))
        {
            // Non-empty body is only applicable to the POST, PUT, and PATCH methods
            requestBuilder = RequestBuilder.create(methodName);

            final String httpRequestBody = payload.getHttpRequestBody();
            if (httpRequestBody != null)
            {
                // The entity has no content type of its own, so any Content-Type the server needs
                // must come from the payload headers; a null body sends no entity at all.
                HttpEntity httpEntity = new StringEntity(httpRequestBody, (ContentType) null);
                requestBuilder.setEntity(httpEntity);
            }
        }
        else
        {
            throw new SensorException("Unsupported HTTP method: " + methodName);
        }

        try
        {
            // Parsing the URL here makes a malformed value fail before any client is built.
            requestBuilder.setUri(new URI(payload.getHttpRequestUrl()));
        }
        catch (URISyntaxException e)
        {
            throw new SensorException(e);
        }

        for (Map.Entry<String, String> header : payload.getHttpRequestHeaders().entrySet())
        {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }

        HttpUriRequest request = requestBuilder.build();

        // A new client with its own single-connection manager is built for every reading and
        // closed when this block ends, so no connection is reused between readings.
        try (CloseableHttpClient httpClient = createHttpClientBuilder().build())
        {
            logger.info("--> Sending HTTP request (payload={})", payload);

            // The clock starts before execute, so the time covers connecting, the TLS handshake,
            // sending and waiting for the reply.
            long startTime = System.currentTimeMillis();

            try (CloseableHttpResponse response = httpClient.execute(request))
            {
                HttpRequestSensorFactory.HttpRequestSensorReading r = new HttpRequestSensorFactory.HttpRequestSensorReading();

                r.statusCode = response.getStatusLine().getStatusCode();
                r.statusText = response.getStatusLine().getReasonPhrase();

                String body = "";
                boolean isXmlContentType = false;
                // Stop time for a response without an entity, such as a HEAD reply; it is replaced
                // once an entity has been read.
                long stopTime = System.currentTimeMillis();

                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    Header contentType = entity.getContentType();
                    // Any Content-Type containing "xml", such as application/xml or
                    // application/atom+xml, enables both the prolog check and the XML-to-JSON
                    // option.
                    isXmlContentType = contentType != null && contentType.getValue().contains("xml");

                    // response time includes reading the whole entity
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    entity.writeTo(bos);
                    stopTime = System.currentTimeMillis();

                    ContentType declared = ContentType.getLenient(entity);
                    // Uses the charset parameter of the Content-Type when present, e.g. text/xml;
                    // charset=UTF-8; otherwise bos.toString() falls back to the platform default
                    // charset.
                    body = declared != null && declared.getCharset() != null ? bos.toString(declared.getCharset().name()) : bos.toString();

                    // check for XML encoding from prolog
                    if (isXmlContentType)
                    {
                        // find() searches the already decoded text, so the prolog must be readable
                        // in that first decoding before its declared encoding can be used.
                        Matcher matcher = XML_PROLOG_PATTERN.matcher(body);
                        if (matcher.find())
                        {
                            try
                            {
                                // The upper-cased prolog name is compared with the platform
                                // default's name, e.g. encoding="iso-8859-1" on a UTF-8 platform
                                // gives ISO-8859-1, so the raw bytes are decoded again as
                                // ISO-8859-1, replacing any Content-Type charset.
                                final String encoding = Charset.defaultCharset().toString();
                                final String currentEncoding = matcher.group(1).toUpperCase();
                                if (!encoding.equals(currentEncoding))
                                {
                                    // prolog has different XML encoding, than the default platform encoding, so,
                                    // explicitly set the new encoding to properly decode the response body.
                                    body = bos.toString(currentEncoding);
                                }
                            }
                            catch (UnsupportedCharsetException e)
                            {
                                throw new SensorException(e);
                            }
                        }
                    }
                }

                r.responseTimeMs = stopTime - startTime;

                // Only an explicit FALSE drops the body, and a null setting keeps it; without an
                // entity, body stays null rather than empty.
                if (entity != null && !Boolean.FALSE.equals(payload.getIncludeResponseBody()))
                {
                    // read response body
                    r.body = body;

                    final HttpRequestPayload.ForceParse hintType = payload.getForceParse();
                    final String hintMediaType = MediaType.JSON_UTF_8.withoutParameters().toString();

                    // Conversion needs both the XML option and an XML Content-Type; otherwise the
                    // body is left as it is and no hint is set.
                    if (hintType == HttpRequestPayload.ForceParse.XML && isXmlContentType)
                    {
                        try
                        {
                            // parse XML body to JSON and hint client to parse body as JSON
                            r.body = XML.toJSONObject(r.body).toString();
                            // This overwrites the response's own Content-Type, and because the
                            // header map is built afterwards, the reading reports
                            // application/json.
                            response.setHeader("Content-Type", hintMediaType);
                        }
                        catch (JSONException e)
                        {
                            throw new SensorException(e);
                        }
                    }
                    else if (hintType == HttpRequestPayload.ForceParse.JSON)
                    {
                        // give client hint to parse body as JSON
                        response.setHeader("Content-Type", hintMediaType);
                    }
                }

                // Because the names go into a HashMap, a repeated name such as Set-Cookie keeps
                // only its last value; with no headers, headers stays null.
                Header[] allResponseHeaders = response.getAllHeaders();
                if (allResponseHeaders.length > 0)
                {
                    Map<String, String> headers = new HashMap<>(allResponseHeaders.length);
                    for (Header header : allResponseHeaders)
                    {
                        headers.put(header.getName(), header.getValue());
                    }

                    r.headers = headers;
                }

                // The log shows at most 1000 characters of the decoded text, which is still the
                // XML even when r.body holds the JSON.
                logger.info("<-- Received HTTP response: {} {} {}", r.statusCode, r.statusText, StringUtils.isNotBlank(body) ? '\n' + StringUtils.abbreviate(body, 1000) : "");

                return r;
            }
        }
        catch (Exception e)
        {
            // Any failure inside the client block, including a SensorException thrown above,
            // reaches the caller wrapped in a new SensorException.
            throw new SensorException(e);
        }
    }

    private HttpClientBuilder createHttpClientBuilder() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException
    {
        // One value bounds the wait for a pooled connection, the socket connect, and each read.
        final int timeoutMs = (int) payload.getTimeout().toMilliseconds();
        final RequestConfig requestConfig = RequestConfig
                .custom()
                .setConnectionRequestTimeout(timeoutMs)
                .setConnectTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .build();

        // Trusts the JVM default trust store, and through TrustSelfSignedStrategy also a chain of
        // length one, i.e. a self-signed server certificate.
        SSLContext sslContext = SSLContextBuilder
                .create()
                .loadTrustMaterial(new TrustSelfSignedStrategy())
                .build();

        // The https certificate is not checked against the URL's host name.
        HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
        SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext, allowAllHosts);
        // Only the http and https schemes are registered, so a URL with any other scheme gets no
        // connection.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", connectionFactory)
                .build();

        return HttpClients
                .custom()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(new BasicHttpClientConnectionManager(registry));
    }
}

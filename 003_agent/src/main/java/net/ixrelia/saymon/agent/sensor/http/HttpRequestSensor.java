/*
 * Sends one HTTP request described by an HttpRequestPayload and turns the response into an
 * HttpRequestSensorReading with status, timing, headers and, optionally, the body. getReadings
 * builds the request from the payload's method, URL, headers and body, then runs it through a
 * short-lived client made by createHttpClientBuilder, which applies the payload timeout and
 * accepts self-signed certificates without checking hostnames. The body is decoded by the declared
 * charset, or re-decoded by the encoding in an XML prolog. It can be converted from XML to JSON
 * when the payload forces parsing.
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
import org.apache.http.HttpHeaders;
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

class HttpRequestSensor implements Sensor {

  /**
   * Captures the encoding value of an XML prolog where exactly one attribute comes before
   * encoding, e.g. <?xml version="1.0" encoding="ISO-8859-1"?> yields group 1 = ISO-8859-1.
   */
  private static final Pattern XML_PROLOG_PATTERN = Pattern.compile("<\\?xml(?: \\w*=\".*\"\\s+)encoding=\"([^ ]*)\".*");

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Only these three methods get the payload body attached; matching is by exact, case-sensitive
   * string, so "post" is in neither set and is rejected.
   */
  private final Set<String> bodyMethods = ImmutableSet.<String>builder().add("POST").add("PUT").add("PATCH").build();
  private final Set<String> nonBodyMethods = ImmutableSet.<String>builder().add("GET").add("HEAD").add("DELETE").build();
  private final HttpRequestPayload payload;

  HttpRequestSensor(HttpRequestPayload payload) {
    this.payload = payload;
  }

  @Override
  public BaseSensorReading getReadings() throws SensorException {
    String methodName = payload.getHttpRequestMethod();

    RequestBuilder requestBuilder;
    if (nonBodyMethods.contains(methodName)) {
      requestBuilder = RequestBuilder.create(methodName);

    } else if (bodyMethods.contains(methodName)) {
      requestBuilder = RequestBuilder.create(methodName);

      String httpRequestBody = payload.getHttpRequestBody();
      if (httpRequestBody != null) {
        // With a null ContentType the entity carries no Content-Type of its own, so any content
        // type has to come from the payload headers.
        HttpEntity httpEntity = new StringEntity(httpRequestBody, (ContentType) null);
        requestBuilder.setEntity(httpEntity);
      }

    } else {
      throw new SensorException("Unsupported HTTP method: " + methodName);
    }

    try {
      requestBuilder.setUri(new URI(payload.getHttpRequestUrl()));
    } catch (URISyntaxException e) {
      throw new SensorException(e);
    }

    // Headers are added, not set, in the map's iteration order.
    for (Map.Entry<String, String> header : payload.getHttpRequestHeaders().entrySet()) {
      requestBuilder.addHeader(header.getKey(), header.getValue());
    }

    HttpUriRequest request = requestBuilder.build();
    // A new client and connection manager are built and closed for every reading, so no connection
    // is reused between calls.
    try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
      logger.info("--> Sending HTTP request (payload={})", payload);

      // The clock starts before execute, so the measured time includes connecting and waiting for
      // the response headers.
      long startTime = System.currentTimeMillis();
      try (CloseableHttpResponse response = httpClient.execute(request)) {
        HttpRequestSensorFactory.HttpRequestSensorReading sensorReading = new HttpRequestSensorFactory.HttpRequestSensorReading();
        sensorReading.statusCode = response.getStatusLine().getStatusCode();
        sensorReading.statusText = response.getStatusLine().getReasonPhrase();
        String responseBody = "";
        // Used as the stop time only when the response has no entity; otherwise it is moved to
        // after the body is fully read.
        long stopTime = System.currentTimeMillis();

        HttpEntity httpEntity = response.getEntity();
        boolean isXmlContent = false;

        if (httpEntity != null) {
          Header contentType = httpEntity.getContentType();
          // Any Content-Type containing "xml" counts, e.g. text/xml or application/atom+xml.
          isXmlContent = contentType != null && contentType.getValue().contains("xml");

          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          httpEntity.writeTo(byteArrayOutputStream);
          stopTime = System.currentTimeMillis();

          ContentType declaredContentType = ContentType.getLenient(httpEntity);
          // Without a declared charset the bytes are decoded with the platform default charset.
          responseBody = declaredContentType != null && declaredContentType.getCharset() != null
              ? byteArrayOutputStream.toString(declaredContentType.getCharset().name()) : byteArrayOutputStream.toString();
          if (isXmlContent) {
            Matcher matcher = XML_PROLOG_PATTERN.matcher(responseBody);
            if (matcher.find()) {
              //Encoding directive is present in the XML
              try {
                String defaultCharsetName = Charset.defaultCharset().toString();
                String matchedCharsetName = matcher.group(1).toUpperCase();
                // The prolog encoding is compared with the platform default, not with the declared
                // charset: with default UTF-8 and encoding="windows-1251", "WINDOWS-1251" differs,
                // so the raw bytes are decoded again with it.
                if (!defaultCharsetName.equals(matchedCharsetName)) {
                  //Re-parse the response body with a correct encoding
                  responseBody = byteArrayOutputStream.toString(matchedCharsetName);
                }
              } catch (UnsupportedCharsetException e) {
                throw new SensorException(e);
              }
            }
          }
        }

        sensorReading.responseTimeMs = stopTime - startTime;
        // A null includeResponseBody counts as true; only an explicit FALSE drops the body.
        if (httpEntity != null && !Boolean.FALSE.equals(payload.getIncludeResponseBody())) {
          sensorReading.body = responseBody;

          HttpRequestPayload.ForceParse forceParse = payload.getForceParse();
          String contentType = MediaType.JSON_UTF_8.withoutParameters().toString();
          // XML forcing applies only to responses detected as XML above; the body becomes JSON and
          // the Content-Type header is rewritten to application/json so the headers map below
          // reports it. JSON forcing changes only the header, not the body.
          if (forceParse == HttpRequestPayload.ForceParse.XML && isXmlContent) {
            try {
              sensorReading.body = XML.toJSONObject(sensorReading.body).toString();
              response.setHeader(HttpHeaders.CONTENT_TYPE, contentType);

            } catch (JSONException e) {
              throw new SensorException(e);
            }

          } else if (forceParse == HttpRequestPayload.ForceParse.JSON) {
            response.setHeader(HttpHeaders.CONTENT_TYPE, contentType);
          }
        }

        Header[] headersArray = response.getAllHeaders();
        if (headersArray.length > 0) {
          // Header names repeated in the response keep only the last value; when there are no
          // headers the reading's headers field is left unset.
          Map<String, String> headers = new HashMap<>(headersArray.length);
          for (Header header : headersArray) {
            headers.put(header.getName(), header.getValue());
          }
          sensorReading.headers = headers;
        }

        logger.info("<-- Received HTTP response: {} {} {}",
            sensorReading.statusCode,
            sensorReading.statusText,
            StringUtils.isNotBlank(responseBody) ? '\n' + StringUtils.abbreviate(responseBody, 1000) : "");

        return sensorReading;
      }
    } catch (Exception e) {
      throw new SensorException(e);
    }
  }

  private HttpClientBuilder createHttpClientBuilder() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
    // One timeout, converted to int milliseconds, is used for all three limits, e.g. 30 seconds
    // gives 30000 for pool wait, connect and socket read.
    int timeout = (int) payload.getTimeout().toMilliseconds();

    RequestConfig requestConfig = RequestConfig
        .custom()
        .setConnectionRequestTimeout(timeout)
        .setConnectTimeout(timeout)
        .setSocketTimeout(timeout).build();

    // Server certificates are accepted if the default trust managers accept them or if they are
    // self-signed.
    SSLContext sslContext = SSLContextBuilder.create()
        .loadTrustMaterial(new TrustSelfSignedStrategy())
        .build();

    // Hostname verification is turned off, so the certificate's names are not compared with the
    // request host.
    HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
    SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslContext, allowAllHosts);

    Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
        .<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.getSocketFactory())
        .register("https", sslConnectionFactory)
        .build();

    return HttpClients
        .custom()
        .setDefaultRequestConfig(requestConfig)
        .setConnectionManager(new BasicHttpClientConnectionManager(socketFactoryRegistry));
  }
}

/*
 * Scrapes a Prometheus text-format endpoint with an HTTP GET and returns its metric families keyed
 * by family name. getReadings sends the request on the client built in the constructor. It streams
 * the body through the text parser one family at a time, then folds the families into a map. Every
 * failure along the way, from a malformed URL to a parse error, reaches the caller wrapped in a
 * SensorException.
 */
package net.ixrelia.saymon.agent.sensor.prom;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.hawkular.agent.prometheus.text.TextPrometheusMetricDataParser;
import org.hawkular.agent.prometheus.types.MetricFamily;

public class PrometheusSensor implements Sensor {

    private static final Logger log = LoggerFactory.getLogger(PrometheusSensor.class);
    private final PrometheusRequest payload;
    private final HttpClient httpClient;

    public PrometheusSensor(PrometheusRequest payload) {
        this.payload = payload;
        // The payload timeout bounds connection setup here and the wait for the response in
        // getReadings. Each sensor builds its own client.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(payload.timeout())
                .build();
    }

    @Override
    public Map<String, MetricFamily> getReadings() throws SensorException {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .GET()
                    .uri(URI.create(payload.url()))
                    .timeout(payload.timeout())
                    .build();
            // The body stays a stream, so the parser reads straight from the response. The try
            // below closes it even when parsing throws.
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

            List<MetricFamily> metricFamilies = new ArrayList<>();
            assert response.body() != null;
            try (InputStream body = response.body()) {
                TextPrometheusMetricDataParser parser = new TextPrometheusMetricDataParser(body);
                while (true) {
                    MetricFamily metricFamily = parser.parse();
                    // parse returns null once the stream is used up, which is the normal way out
                    // of the loop.
                    if (metricFamily == null) {
                        break;
                    }
                    metricFamilies.add(metricFamily);
                }
            }
            // Collectors.toMap throws IllegalStateException when two families share a name. The
            // catch below wraps that like any other failure.
            return metricFamilies.stream()
                    .collect(Collectors.toMap(
                            MetricFamily::getName,
                            Function.identity()
                    ));
        } catch (Exception e) {
            throw new SensorException(e);
        }
    }
}

package net.ixrelia.saymon.agent.sensor.prom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.hawkular.agent.prometheus.types.Counter;
import org.hawkular.agent.prometheus.types.MetricFamily;
import org.junit.jupiter.api.Test;

class PrometheusSensorTest {

    @Test
    void readsMetricFamiliesOfTextEndpoint() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/metrics", exchange -> {
            // Text format with two families: a counter with one label and an unlabeled gauge.
            byte[] text = "# TYPE req_total counter\nreq_total{code=\"200\"} 7\n# TYPE up gauge\nup 1\n".getBytes();
            exchange.sendResponseHeaders(200, text.length);
            exchange.getResponseBody().write(text);
            exchange.close();
        });
        server.start();
        try {
            @SuppressWarnings("unchecked")
            var families = (Map<String, MetricFamily>) SensorTestSupport.read("{\"entityId\":\"m\",\"entityType\":\"obj\",\"type\":\"prometheus\",\"payload\":"
                    + "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/metrics\",\"timeout\":2}}", new PrometheusSensorFactory());
            // The "# TYPE" lines are not families of their own, so exactly two entries remain.
            assertEquals(2, families.size());
            Counter counter = (Counter) families.get("req_total").getMetrics().get(0);
            assertEquals(7.0, counter.getValue());
            assertEquals(Map.of("code", "200"), counter.getLabels());
        } finally {
            server.stop(0);
        }
    }

    /** An endpoint that accepts and never answers fails the scrape after the task's timeout. */
    @Test
    void silentEndpointTimesOut() throws Exception {
        // With backlog 1 and no accept, the connection opens but no bytes ever come back; the
        // 5-second cap catches a scrape that ignores its timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(SensorException.class,
                    () -> SensorTestSupport.read("{\"entityId\":\"m\",\"entityType\":\"obj\",\"type\":\"prometheus\",\"payload\":"
                            + "{\"url\":\"http://127.0.0.1:" + silent.getLocalPort() + "/metrics\",\"timeout\":1}}", new PrometheusSensorFactory())));
        }
    }
}

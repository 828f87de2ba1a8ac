/*
 * Immutable Prometheus request holding the URL to scrape and one timeout that covers both
 * connecting and waiting for the response.
 */
package net.ixrelia.saymon.agent.sensor.prom;

import java.time.Duration;
import java.util.Optional;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;

public record PrometheusRequest(
        String url, Duration timeout) implements SensorRequest {

    /**
     * A null DTO timeout gets the default. Any other value counts in seconds, so 10 becomes ten
     * seconds.
     */
    public PrometheusRequest(SensorDto.PrometheusRequest dto) {
        this(
                dto.url(),
                Optional.ofNullable(dto.timeout())
                        .map(Duration::ofSeconds)
                        .orElse(Constants.Sensor.DEFAULT_TIMEOUT)
        );
    }
}

/*
 * Holds the result of one HTTP probe as public mutable fields that HttpSensor fills in: status,
 * headers, body and three timings. HttpSensor also passes this class to ResultMetadata.fromClass
 * to describe the result.
 */
package net.ixrelia.saymon.agent.sensor.http;

import java.util.Map;

import net.ixrelia.saymon.agent.sensor.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;

public class HttpRequestSensorReading implements BaseSensorReading {
    /*
     * Result - HTTP response code
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    public int statusCode;

    /*
     * Additional info
     */
    public String statusText;
    /**
     * When HttpSensor sees a repeated header name it keeps only the first value. It may overwrite
     * Content-Type after a JSON conversion.
     */
    public Map<String, String> headers;
    /**
     * Response payload
     */
    public String body;

    /*
     * Metrics
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    public long responseTimeResponseMs;
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    public long responseTimeBodyMs;
    /**
     * Sum of the two times above. Example: 120 ms to the response head plus 30 ms for the body
     * gives 150.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    public long responseTimeMs;

    @Override
    public String toString() {
        // Prints only the status and the total time; headers, body and the partial timings are
        // left out.
        return "HttpRequestSensorReading{" +
                "statusCode=" + statusCode +
                ", statusText='" + statusText + '\'' +
                ", responseTimeMs=" + responseTimeMs +
                '}';
    }
}

/*
 * Spring component that turns an HTTP_REQUEST task payload into an HttpRequestSensor and describes
 * that sensor's results through the public fields of HttpRequestSensorReading.
 */
package net.ixrelia.saymon.agent.sensor.http;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.util.Map;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.HttpRequestPayload;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class HttpRequestSensorFactory extends BaseSensorFactory<HttpRequestPayload>
{
    @Override
    public Sensor createSensor(@Nullable HttpRequestPayload configuration)
    {
        // Validate.notNull throws NullPointerException for a null payload, so despite @Nullable a
        // payload is required.
        return new HttpRequestSensor(Validate.notNull(configuration));
    }

    @Override
    public AgentTaskType getTaskType()
    {
        return AgentTaskType.HTTP_REQUEST;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata()
    {
        // The metadata is built from the HttpRequestSensorReading class, so adding or annotating a
        // field there changes what is reported.
        return Optional.of(ResultMetadata.fromClass(HttpRequestSensorReading.class));
    }

    /**
     * Filled field by field by HttpRequestSensor; headers stays null when the response has none,
     * and body stays null when no body is included.
     */
    public static class HttpRequestSensorReading implements BaseSensorReading
    {
        /**
         * statusCode is marked as changing sometimes and responseTimeMs as always; the other
         * fields carry no change-rate annotation.
         */
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public int statusCode;
        public String statusText;
        public Map<String, String> headers;
        public String body;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public long responseTimeMs;

        @Override
        public String toString()
        {
            // headers is left out of the string form.
            return MoreObjects.toStringHelper(this)
                    .add("statusCode", statusCode)
                    .add("statusText", statusText)
                    .add("body", body)
                    .add("responseTimeMs", responseTimeMs)
                    .toString();
        }
    }
}

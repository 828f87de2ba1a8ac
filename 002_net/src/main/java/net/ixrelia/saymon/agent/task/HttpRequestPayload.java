/*
 * Holds the settings of an HTTP request task: URL, method, headers, optional body, whether to
 * include the response body, how to parse the response, and a timeout. The constructor reads each
 * from the payload DTO, filling defaults for headers, parse mode and timeout. Required values left
 * null are reported later by AgentTask.validate through the field annotations.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.Map;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.lang.TimePeriod;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

import org.jetbrains.annotations.Nullable;

public class HttpRequestPayload implements TaskPayload {

    /**
     * Parse mode for the response; AUTO is the fallback when neither forceParse nor
     * convertXmlToJson is set.
     */
    public static enum ForceParse {
        @SuppressWarnings("UnusedDeclaration")
        AUTO,
        XML,
        JSON
    }

    @NotNull
    @NotBlank
    private final String httpRequestUrl;

    @NotNull
    @MemberOf({"GET", "HEAD", "DELETE", "POST", "PUT", "PATCH"})
    private final String httpRequestMethod;

    /**
     * Defaults to an empty map when the DTO has no headers, so an absent field passes this check.
     */
    @NotNull
    private final Map<String, String> httpRequestHeaders;

    private final String httpRequestBody;

    /**
     * Left null when absent, so callers see three states: true, false or unset.
     */
    private final Boolean includeResponseBody;

    private final ForceParse forceParse;

    @NotNull
    @Positive
    private final TimePeriod timeout;

    public HttpRequestPayload(AgentTaskPayloadDto payloadDto) {
        this.httpRequestUrl = payloadDto.getStringField("httpRequestUrl").orNull();
        this.httpRequestMethod = payloadDto.getStringField("httpRequestMethod").orNull();
        this.httpRequestHeaders = payloadDto.getStringMapField("httpRequestHeaders").or(Collections.<String, String>emptyMap());
        this.httpRequestBody = payloadDto.getStringField("httpRequestBody").orNull();
        this.includeResponseBody = payloadDto.getBooleanField("includeResponseBody").orNull();

        // Read only to choose the fallback parse mode below.
        final boolean convertXmlToJson = payloadDto.getBooleanField("convertXmlToJson").or(false);
        // An explicit forceParse always wins. Without it, convertXmlToJson true gives XML, and
        // false or absent gives AUTO. For example, a DTO with convertXmlToJson true and forceParse
        // set to JSON yields JSON.
        this.forceParse = payloadDto.getEnumField("forceParse", ForceParse.class)
                .or(convertXmlToJson ? ForceParse.XML : ForceParse.AUTO);

        // Falls back to the sensor default timeout when absent; the value must still pass
        // @Positive in validate.
        this.timeout = payloadDto.getTimePeriodField("timeout").or(Constants.Sensor.DEFAULT_HTTP_REQUEST_TIMEOUT);
    }

    public String getHttpRequestUrl() {
        return httpRequestUrl;
    }

    public String getHttpRequestMethod() {
        return httpRequestMethod;
    }

    /**
     * Returns a read-only view, so callers cannot alter the stored headers through it.
     */
    public Map<String, String> getHttpRequestHeaders() {
        return Collections.unmodifiableMap(httpRequestHeaders);
    }

    @Nullable
    public String getHttpRequestBody() {
        return httpRequestBody;
    }

    public Boolean getIncludeResponseBody() {
        return includeResponseBody;
    }

    public ForceParse getForceParse() {
        return forceParse;
    }

    public TimePeriod getTimeout() {
        return timeout;
    }

    /**
     * Compares all seven fields, headers by map equality, so header order does not affect task
     * equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final HttpRequestPayload that = (HttpRequestPayload) o;

        if (httpRequestHeaders != null ? !httpRequestHeaders.equals(that.httpRequestHeaders) : that.httpRequestHeaders != null) return false;
        if (httpRequestBody != null ? !httpRequestBody.equals(that.httpRequestBody) : that.httpRequestBody != null) return false;
        if (httpRequestMethod != null ? !httpRequestMethod.equals(that.httpRequestMethod) : that.httpRequestMethod != null) return false;
        if (httpRequestUrl != null ? !httpRequestUrl.equals(that.httpRequestUrl) : that.httpRequestUrl != null) return false;
        if (includeResponseBody != null ? !includeResponseBody.equals(that.includeResponseBody) : that.includeResponseBody != null) return false;
        if (forceParse != null ? forceParse != that.forceParse : that.forceParse != null) return false;
        if (timeout != null ? !timeout.equals(that.timeout) : that.timeout != null) return false;

        return true;
    }

    /**
     * Hashes the same seven fields as equals.
     */
    @Override
    public int hashCode() {
        int result = httpRequestUrl != null ? httpRequestUrl.hashCode() : 0;
        result = 31 * result + (httpRequestMethod != null ? httpRequestMethod.hashCode() : 0);
        result = 31 * result + (httpRequestHeaders != null ? httpRequestHeaders.hashCode() : 0);
        result = 31 * result + (httpRequestBody != null ? httpRequestBody.hashCode() : 0);
        result = 31 * result + (includeResponseBody != null ? includeResponseBody.hashCode() : 0);
        result = 31 * result + (forceParse != null ? forceParse.hashCode() : 0);
        result = 31 * result + (timeout != null ? timeout.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("httpRequestUrl", httpRequestUrl)
                .add("httpRequestMethod", httpRequestMethod)
                .add("httpRequestHeaders", httpRequestHeaders)
                .add("httpRequestBody", httpRequestBody)
                .add("includeResponseBody", includeResponseBody)
                .add("forceParse", forceParse)
                .add("timeout", timeout)
                .toString();
    }

}

/*
 * Reply envelope naming the agent, request and service, carrying the result or an Error with
 * exception type, message and stack trace.
 */
package net.ixrelia.saymon.agent.api;

public record ServiceResponse (String agentId, String requestId, String service, Object result, ServiceResponse.Error error){

    public record Error (String exceptionType, String message, String stackTrace){ }

}

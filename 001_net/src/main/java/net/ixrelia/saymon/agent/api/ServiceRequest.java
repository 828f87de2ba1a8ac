/*
 * Call envelope: service names a registered remote call, request carries its raw argument,
 * requestId identifies the call.
 */
package net.ixrelia.saymon.agent.api;

public record ServiceRequest (String requestId, String service, Object request){}

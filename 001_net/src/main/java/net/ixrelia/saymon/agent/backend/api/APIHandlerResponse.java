/*
 * One agent reply: agent and request ids, plus result or error.
 */
package net.ixrelia.saymon.agent.backend.api;

public record APIHandlerResponse(
        String agentId,
        String requestId,
        Object result,
        ErrorResponse error) {
}

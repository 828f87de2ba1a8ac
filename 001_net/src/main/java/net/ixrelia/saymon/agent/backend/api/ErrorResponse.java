/*
 * Describes a failure by its exception type name and message.
 */
package net.ixrelia.saymon.agent.backend.api;

public record ErrorResponse(String exceptionType, String message) {
}

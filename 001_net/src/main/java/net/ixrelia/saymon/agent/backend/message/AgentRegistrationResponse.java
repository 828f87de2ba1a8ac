package net.ixrelia.saymon.agent.backend.message;

/**
 *  Registration attempt will receive a response containing the assigned agent Id.
 */
public record AgentRegistrationResponse(String agentId) {}

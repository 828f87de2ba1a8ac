package net.ixrelia.saymon.agent.backend.message;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Message object for the agent registration on the backend. This object is used as a representation model for agent
 * self-registration.
 */
public record AgentRegistrationRequest(String registrationId, AgentRegistrationRequest.Host host) {

    /**
     * Simplified initializer for {@code AgentRegistrationRequest} object.
     */
    public AgentRegistrationRequest(String registrationId, @Nullable String ip, @Nullable String name) {
        // A null ip and name still produce a non-null Host, so the serialized host object is
        // always present with null fields.
        this(registrationId,  new Host(ip, name));
    }

    /**
     * Note: Jackson serializes a record only by its components, so the message type is exposed explicitly.
     *
     * <b>This method is required for serialization!</b>
     *
     * @return Agent Registration Request
     */
    @JsonProperty
    public String type() {
        return "agent-registration";
    }

    /**
     * Both fields may be null when built through the three-argument constructor.
     */
    public record Host(String ip, String name) {}

}

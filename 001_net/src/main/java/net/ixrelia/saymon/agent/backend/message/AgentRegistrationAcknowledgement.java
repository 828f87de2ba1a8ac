package net.ixrelia.saymon.agent.backend.message;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NonNull;

/**
 * An {@code Acknowledgement} message for an agent {@code Registration} request.
 */
public record AgentRegistrationAcknowledgement(@NonNull String registrationId) {

    /**
     * Note: Jackson serializes a record only by its components, so the message type is exposed explicitly.
     *
     * <b>This method is required for serialization!</b>
     *
     * @return Agent Registration Acknowledgement
     */
    @JsonProperty
    public String type() {
        // The returned string is the message type the backend reads from the serialized JSON;
        // changing it changes the wire format.
        return "agent-registration-ack";
    }
}

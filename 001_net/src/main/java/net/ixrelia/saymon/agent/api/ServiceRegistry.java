/*
 * Contract for registering an object's remote-call methods, running one by name with a raw
 * request, and describing a call's request and response schemas.
 */
package net.ixrelia.saymon.agent.api;

import com.fasterxml.jackson.module.jsonSchema.JsonSchema;

import jakarta.annotation.Nullable;

public interface ServiceRegistry {

    void registerInstance(Object object);

    Object execute(String service, Object rawRequest);

    record ServiceInfo (String service, @Nullable JsonSchema request, JsonSchema response) {};
}

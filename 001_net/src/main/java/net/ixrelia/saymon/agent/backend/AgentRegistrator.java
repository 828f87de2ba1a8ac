package net.ixrelia.saymon.agent.backend;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.ixrelia.saymon.agent.backend.message.AgentRegistrationAcknowledgement;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationRequest;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationResponse;
import net.ixrelia.saymon.agent.config.AgentConfigurationException;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.localstorage.LocalStorage;
import net.ixrelia.saymon.agent.localstorage.LocalStorageCollection;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.util.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Resolves the agent ID from the configuration, else from local storage, else by registering
 * with the server over Kafka. The ID is resolved once and then kept.
 */
@Component
public class AgentRegistrator implements AgentIdDataSource {
    private static final Logger logger = LoggerFactory.getLogger(AgentRegistrator.class);

    /**
     * Keys in the "registration" local storage collection.
     */
    private static final String agentIdKey = "agentId";
    private static final String registrationIdKey = "registrationId";
    private static final String registrationResponseTopicPrefix = "AGENT_REGISTRATION_RESPONSE_";

    private final AgentProperties agentProperties;
    private final LocalStorage localStorage;
    private final MessagePublisher messagePublisher;
    private final MessageSubscriber messageSubscriber;
    private final OSRuntime osRuntime;

    /**
     * The field is volatile, so the unlocked null check in agentId() sees an ID that another
     * thread has finished writing.
     */
    private volatile String agentId;

    public AgentRegistrator(AgentProperties agentProperties,
                            LocalStorage localStorage,
                            MessagePublisher messagePublisher,
                            MessageSubscriber messageSubscriber,
                            OSRuntime osRuntime) {
        this.agentProperties = agentProperties;
        this.localStorage = localStorage;
        this.messagePublisher = messagePublisher;
        this.messageSubscriber = messageSubscriber;
        this.osRuntime = osRuntime;
    }

    @Override
    public String agentId() {
        if (agentId == null) {
            // Only one thread resolves the ID, and the others wait here. If resolution throws, the
            // field stays null and the next call tries again.
            synchronized (this) {
                if (agentId == null) {
                    agentId = resolveAgentId();
                }
            }
        }
        return agentId;
    }

    /**
     * An absent ID and "0" both mean that the agent must register.
     */
    private String resolveAgentId() {
        // A configured "0" is treated like no configured ID and falls through to storage or
        // registration.
        final var configuredAgentId = agentProperties.agentId().filter(id -> !"0".equals(id));
        if (configuredAgentId.isPresent()) {
            return configuredAgentId.get();
        }

        final LocalStorageCollection<String> registration = localStorage.getCollection("registration", String.class);
        final var storedAgentId = registration.get(agentIdKey);
        if (storedAgentId.isPresent()) {
            return storedAgentId.get();
        }

        // The registration ID is stored before anything is sent, so a restart reuses the same ID,
        // consumer group and response topic, and a response sent meanwhile is still read.
        final String registrationId = registration.get(registrationIdKey).orElseGet(() -> {
            final var id = UUID.randomUUID().toString();
            registration.set(registrationIdKey, id);
            return id;
        });

        final var registered = new CompletableFuture<String>();
        logger.info("Register agent, registrationId={}.", registrationId);
        // Each registration ID gets its own consumer group and response topic. The 1 s poll
        // timeout bounds how long polling continues after the future is done.
        messageSubscriber.subscribe("AgentRegistration-" + registrationId,
                List.of(registrationResponseTopicPrefix + registrationId),
                Duration.ofSeconds(1),
                subscription -> {
                    // This runs only after partitions are assigned and their start positions are
                    // committed, so the response to this request cannot be skipped.
                    final var os = osRuntime.operatingSystem();
                    messagePublisher.publish(new AgentRegistrationRequest(registrationId,
                            os.getPublicIpv4Address().orElse(null),
                            os.getHostName().orElse(null)));
                },
                message -> {
                    // The ID is stored before the future completes, so a restart after success
                    // finds it in storage. A malformed response fails registration. The message
                    // still counts as handled and is not read again.
                    try {
                        final var response = JsonUtils.from(message.body(), AgentRegistrationResponse.class);
                        logger.info("Agent registered, agentId={}.", response.agentId());
                        messagePublisher.publish(new AgentRegistrationAcknowledgement(registrationId));
                        registration.set(agentIdKey, response.agentId());
                        registered.complete(response.agentId());
                    } catch (Exception ex) {
                        registered.completeExceptionally(ex);
                    }
                    return true;
                },
                () -> !registered.isDone(),
                registered::completeExceptionally);

        try {
            // This blocks with no timeout until a response arrives or the subscriber reports an
            // error.
            return registered.get();
        } catch (ExecutionException ex) {
            // The cause is unwrapped so the caller sees the real failure, not the
            // ExecutionException wrapper.
            throw new AgentConfigurationException("Failed to register agent", ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new AgentConfigurationException("Interrupted while registering agent", ex);
        }
    }
}

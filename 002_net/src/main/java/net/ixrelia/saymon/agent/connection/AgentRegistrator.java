/*
 * Resolves this agent's id once and hands out the same future to every caller. The id comes from
 * configuration if one is set. Otherwise it comes from the local "registration" store. Failing
 * both, it comes from a registration exchange over Kafka: a persisted registration id names a
 * per-registration response topic, the agent sends a request, and the agentId in the reply is
 * acknowledged, stored and used to complete the future. Callers such as the event listener block
 * on that future until registration succeeds or fails.
 */
package net.ixrelia.saymon.agent.connection;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;

import net.ixrelia.saymon.agent.config.AgentConfiguration;
import net.ixrelia.saymon.agent.lang.InClosure;
import net.ixrelia.saymon.agent.localstorage.LocalStorage;
import net.ixrelia.saymon.agent.localstorage.LocalStorageCollection;
import net.ixrelia.saymon.agent.localstorage.LocalStorageException;
import net.ixrelia.saymon.agent.os.OperatingSystem;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AgentRegistrator implements AgentIdDataSource {

    /**
     * Keys in the "registration" storage collection. A stored agentId makes every later lookup
     * return at once. registrationId is written before any request, so a later run that still has
     * no agentId reuses it.
     */
    private static final String AGENT_ID_KEY = "agentId";
    private static final String REGISTRATION_ID_KEY = "registrationId";

    /**
     * Requests and acks share one topic, while replies arrive on a per-registration topic, e.g.
     * AGENT_REGISTRATION_RESPONSE_ followed by the stored UUID.
     */
    private static final String AGENT_REGISTRATION_TOPIC = "AGENT_REGISTRATION";
    private static final String AGENT_REGISTRATION_RESPONSE_TOPIC_PREFIX =
            "AGENT_REGISTRATION_RESPONSE_";

    private final Logger logger = LoggerFactory.getLogger(getClass());


    private final AgentConfiguration config;

    private final LocalStorage localStorage;

    private final Gson gson;

    private final MessageProducerFactory messageProducerFactory;

    private final MessageConsumerFactory messageConsumerFactory;

    private final OperatingSystem os;


    /**
     * Assigned at most once, inside the lock, and volatile, so the unlocked read in getAgentId
     * sees a fully assigned future. An immediately failed future is kept as well, so later calls
     * get the same failure.
     */
    private volatile CheckedFuture<String, AgentConfigurationException> agentIdFut;

    // used for initial lazy future init
    private final Object agentIdFutLock = new Object();

    @Autowired
    public AgentRegistrator(AgentConfiguration config,
                            @Qualifier("JsonFile") LocalStorage localStorage,
                            Gson gson,
                            MessageProducerFactory messageProducerFactory,
                            MessageConsumerFactory messageConsumerFactory,
                            OperatingSystem os) {
        this.config = config;
        this.localStorage = localStorage;
        this.gson = gson;

        this.messageProducerFactory = messageProducerFactory;
        this.messageConsumerFactory = messageConsumerFactory;
        this.os = os;
    }

    @Override
    public CheckedFuture<String, AgentConfigurationException> getAgentId() {
        // Double-checked locking: the fast path returns the cached future without locking, and
        // only callers that arrive before it is set reach the block, where getAgentId0 runs
        // exactly once.
        if (agentIdFut != null) {
            return agentIdFut;
        }

        synchronized (agentIdFutLock) {
            // check again after we've acquired the lock
            if (agentIdFut != null) {
                return agentIdFut;
            }

            agentIdFut = getAgentId0();
            return agentIdFut;
        }
    }

    private CheckedFuture<String, AgentConfigurationException> getAgentId0() {
        // A configured id counts only when present and not "0": or() turns an absent value into
        // "0". Both absent and "0" therefore fall through to storage and registration, while e.g.
        // "17" is returned at once.
        final Optional<String> confAgentId = config.getAgentId();

        if (!"0".equals(confAgentId.or("0"))) {
            assert confAgentId.isPresent();
            return Futures.immediateCheckedFuture(confAgentId.get());
        }

        // Storage errors from the reads and the registrationId write below end in the catch at the
        // bottom as an immediately failed future.
        try {
            final LocalStorageCollection<String> configColl =
                    localStorage.getCollection("registration", String.class);

            Optional<String> agentIdOpt = configColl.get(AGENT_ID_KEY);
            if (agentIdOpt.isPresent()) {
                return Futures.immediateCheckedFuture(agentIdOpt.get());
            }

            final String registrationId;
            final Optional<String> registrationIdOpt = configColl.get(REGISTRATION_ID_KEY);
            // Reusing the stored registrationId keeps the same consumer group and response topic
            // as an earlier run that never received its reply.
            if (registrationIdOpt.isPresent()) {
                registrationId = registrationIdOpt.get();
            } else {
                registrationId = UUID.randomUUID().toString();
                configColl.set(REGISTRATION_ID_KEY, registrationId);
            }

            // The group id is derived from the registration id, so each registration gets its own
            // consumer group.
            final MessageConsumer consumer = messageConsumerFactory.getConsumer(
                    "AgentRegistration-" + registrationId, MessageConsumerUnreadPolicy.READ);

            final SettableFuture<String> registrationFuture = SettableFuture.create();

            final String regResponseTopic = AGENT_REGISTRATION_RESPONSE_TOPIC_PREFIX + registrationId;

            // Shared by both paths below. Any failure, including the ack send or storing the id,
            // fails registrationFuture instead of throwing. The ack is sent before agentId is
            // stored, and the future completes only after both.
            final InClosure<String> regResponseHandler = new InClosure<String>() {
                @Override
                public void apply0(String input) {
                    try {
                        final Map<String, String> respMap = gson.fromJson(input, Map.class);
                        final String agentId = respMap.get("agentId");
                        logger.info("==> Agent successfully registered, agentId={}", agentId);

                        messageProducerFactory.getDefaultProducer().send(AGENT_REGISTRATION_TOPIC,
                                new AgentRegistrationAck(registrationId));

                        configColl.set(AGENT_ID_KEY, agentId);
                        registrationFuture.set(agentId);
                    } catch (Exception e) {
                        logger.error("Failed handle registration response: " +
                                ExceptionUtils.getRootCauseMessage(e));
                        registrationFuture.setException(e);
                    }
                }
            };

            // A reply already on the response topic is handled directly, and no new request is
            // sent.
            final Optional<String> regResponseOpt = consumer.fetchLastMessage(regResponseTopic);

            if (!regResponseOpt.isPresent()) {
                // The request is sent only from onSuccess of the listenOne future, after the reply
                // handler is attached. If that future fails, registration fails with its cause.
                ListenableFuture<Void> listenFuture =
                        consumer.listenOne(regResponseTopic,
                                new InClosure<ServerMessage>() {
                                    @Override
                                    public void apply0(ServerMessage msg) {
                                        regResponseHandler.apply(msg.getBody());
                                    }
                                });

                Futures.addCallback(listenFuture, new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(@Nullable Void result) {
                        // A missing IP or host name is sent as null inside HostInformation.
                        final Optional<String> ipOpt = os.getPublicIpv4Address();
                        final Optional<String> hostNameOpt = os.getHostName();

                        // A request that cannot be sent fails registration.
                        try {
                            messageProducerFactory.getDefaultProducer().send(AGENT_REGISTRATION_TOPIC,
                                    new AgentRegistrationRequest(registrationId,
                                            new HostInformation(ipOpt.orNull(), hostNameOpt.orNull())));
                        } catch (Exception e) {
                            registrationFuture.setException(e);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        registrationFuture.setException(t);
                    }
                });
            } else {
                regResponseHandler.apply(regResponseOpt.get());
            }

            // Every failure cause is wrapped in AgentConfigurationException, so callers of
            // checkedGet see a single exception type.
            return Futures.makeChecked(registrationFuture,
                    new Function<Exception, AgentConfigurationException>() {
                @Override
                public AgentConfigurationException apply(Exception input) {
                    return new AgentConfigurationException("Failed to register agent", input);
                }
            });

        } catch (LocalStorageException e) {
            return Futures.immediateFailedCheckedFuture(new AgentConfigurationException("Failed to access local storage for agent registration ID", e));
        }
    }


    /**
     * Request body sent on the registration topic. Its type is the same fixed string on every
     * instance.
     */
    private static class AgentRegistrationRequest {
        public final String type = "agent-registration";

        public final String registrationId;

        public final HostInformation host;

        private AgentRegistrationRequest(String registrationId, HostInformation hostInfo) {
            this.registrationId = registrationId;
            this.host = hostInfo;
        }
    }

    /**
     * Acknowledgement sent once a reply has been parsed. It carries only the registration id and a
     * fixed type.
     */
    private static class AgentRegistrationAck {
        public final String type = "agent-registration-ack";

        public final String registrationId;

        private AgentRegistrationAck(String registrationId) {
            this.registrationId = registrationId;
        }
    }

    /**
     * Both fields may be null when the operating system lookup returned nothing.
     */
    private static class HostInformation {
        public final String ip;

        public final String name;

        private HostInformation(@Nullable String ip, @Nullable String name) {
            this.ip = ip;
            this.name = name;
        }
    }
}

/*
 * Turns server messages for this agent into EventBus events. start() waits for the agent id,
 * builds a producer and a consumer named after that id, and starts one listener on the shared
 * update topic and on the agent's own tasks and events topics. It then loads the latest update and
 * task set, polling the server for either when none is stored. The listener and the initial loads
 * hand JSON bodies to the same handlers, which parse them and post update, task, sensor-error,
 * config-change or discovery-ack events. Parse failures are logged, not thrown.
 */
package net.ixrelia.saymon.agent.connection;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PreDestroy;

import net.ixrelia.saymon.agent.dto.AgentTaskDto;
import net.ixrelia.saymon.agent.dto.ServerMessageDto;
import net.ixrelia.saymon.agent.dto.UpdateInformationDto;
import net.ixrelia.saymon.agent.event.AgentTasksEvent;
import net.ixrelia.saymon.agent.event.AgentUpdateEvent;
import net.ixrelia.saymon.agent.event.ConfigurationChangeEvent;
import net.ixrelia.saymon.agent.event.DiscoveryAckEvent;
import net.ixrelia.saymon.agent.event.SensorErrorEvent;
import net.ixrelia.saymon.agent.lang.InClosure;
import net.ixrelia.saymon.agent.task.AgentTask;
import net.ixrelia.saymon.agent.task.TaskValidationResult;
import net.ixrelia.saymon.agent.update.UpdateInformation;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KafkaAgentEventListener implements EventSource {

    /**
     * Updates arrive on one topic for all agents, while tasks and events arrive on topics suffixed
     * with the agent id, e.g. AGENT_TASKS_ followed by the id.
     */
    private static final String AGENT_UPDATE_TOPIC = "AGENT_UPDATE";
    private static final String AGENT_TASKS_TOPIC_PREFIX = "AGENT_TASKS_";
    private static final String AGENT_EVENTS_TOPIC_PREFIX = "AGENT_EVENTS_";

    /**
     * Topics used to ask the server to publish tasks or updates when no last message can be
     * fetched.
     */
    private static final String AGENT_GET_TASKS_TOPIC = "AGENT_GET_TASKS";
    private static final String AGENT_GET_UPDATES_TOPIC = "AGENT_GET_UPDATES";


    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AgentIdDataSource agentIdSource;

    @Autowired
    private Gson gson;

    @Autowired
    private EventBus eventBus;


    @Autowired
    private MessageProducerFactory messageProducerFactory;

    /**
     * Both producer and consumer stay null until start() has run.
     */
    private MessageProducer producer;


    @Autowired
    private MessageConsumerFactory messageConsumerFactory;

    private MessageConsumer consumer;


    @PreDestroy
    private void preDestroy() {
        // Covers the case where start() never ran or failed before the consumer was created.
        if (consumer != null) {
            consumer.stopListening();
        }
    }


    @Override
    public void start() {
        // Blocks until the agent id future completes. A failed registration surfaces here as
        // AgentConfigurationException, and the rest of start() is skipped. The later getAgentId
        // calls in this class get the same cached future back.
        final String agentId = agentIdSource.getAgentId().checkedGet();
        producer = messageProducerFactory.getDefaultProducer();
        consumer = messageConsumerFactory.getConsumer("Agent-" + agentId, MessageConsumerUnreadPolicy.IGNORE);

        // Listening is set up before the initial loads, so a reply to a poll sent by either loader
        // reaches the handlers in runEventLoop.
        runEventLoop();
        loadInitialUpdateInformation();
        loadInitialTasks();
    }

    private void loadInitialUpdateInformation() {
        // The last stored update is applied as though it had just arrived. Without one, a poll
        // carrying the agent id asks the server to publish it.
        final Optional<String> last = consumer.fetchLastMessage(AGENT_UPDATE_TOPIC);

        if (last.isPresent()) {
            handleAgentUpdate(last.get());
        } else {
            final String agentId = agentIdSource.getAgentId().checkedGet();
            producer.send(AGENT_GET_UPDATES_TOPIC, new AgentPollMessage(agentId));
        }
    }

    private void loadInitialTasks() {
        final String agentId = agentIdSource.getAgentId().checkedGet();
        final String topic = AGENT_TASKS_TOPIC_PREFIX + agentId;

        // Same pattern as for updates, but on the agent's own tasks topic, so a stored task set
        // replaces polling.
        final Optional<String> last = consumer.fetchLastMessage(topic);

        if (last.isPresent()) {
            logger.info("==> Fetched initial task set: {}", last.get());
            handleAgentTasks(last.get());
        } else {
            logger.info("No initial task set, polling for tasks.");
            producer.send(AGENT_GET_TASKS_TOPIC, new AgentPollMessage(agentId));
        }
    }

    private void runEventLoop() {
        final String agentId = agentIdSource.getAgentId().checkedGet();

        // The agent's own two topics carry its id, so the dispatch below matches them by prefix
        // and the update topic by exact name.
        List<String> inTopics = Arrays.asList(
                AGENT_UPDATE_TOPIC, AGENT_TASKS_TOPIC_PREFIX + agentId, AGENT_EVENTS_TOPIC_PREFIX + agentId);

        consumer.listen(inTopics, new InClosure<ServerMessage>() {
            @Override
            public void apply0(ServerMessage msg) {
                if (AGENT_UPDATE_TOPIC.equals(msg.getTopic())) {
                    handleAgentUpdate(msg.getBody());
                } else if (msg.getTopic().startsWith(AGENT_TASKS_TOPIC_PREFIX)) {
                    handleAgentTasks(msg.getBody());
                } else if (msg.getTopic().startsWith(AGENT_EVENTS_TOPIC_PREFIX)) {
                    handleAgentEvent(msg.getBody());
                } else {
                    // Reached only for a topic outside the three listened to.
                    logger.warn("Unknown/unsupported message: {}", msg);
                }
            }
        });
    }

    private void handleAgentUpdate(String updateInfoJson) {
        try {
            // The parsed DTO is converted and posted as a single AgentUpdateEvent. Malformed JSON
            // is logged with its root cause and dropped.
            final UpdateInformationDto updateDto = gson.fromJson(updateInfoJson, UpdateInformationDto.class);
            eventBus.post(new AgentUpdateEvent(UpdateInformation.valueOf(updateDto)));
        } catch (JsonParseException e) {
            logger.error("Could not parse agent update information JSON {}: {}",
                    updateInfoJson, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    private void handleAgentTasks(String tasksJson) {
        try {
            // The TypeToken keeps the element type, so Gson builds AgentTaskDto objects rather
            // than maps.
            final List<AgentTaskDto> dtoList = gson.fromJson(tasksJson,
                    new TypeToken<ArrayList<AgentTaskDto>>() {}.getType());
            // An empty or "null" message holds no task list and is dropped like unparseable JSON.
            if (dtoList == null) {
                logger.error("Could not parse agent tasks JSON {}: no task list", tasksJson);
                return;
            }

            final List<AgentTask> agentTasks = new ArrayList<>(dtoList.size());

            for (AgentTaskDto dto : dtoList) {
                try {
                    // Each task is built and validated on its own. An invalid task posts
                    // SensorErrorEvent and is left out, a task that throws is logged and left out,
                    // and the others still go through.
                    final AgentTask agentTask = AgentTask.from(dto);

                    final TaskValidationResult validationResult = agentTask.validate();

                    if (!validationResult.isOk()) {
                        logger.error("Agent task validation failed, task={}, error={}",
                                dto, validationResult.getErrorMessage());
                        eventBus.post(new SensorErrorEvent(agentTask,
                                new IllegalArgumentException(validationResult.getErrorMessage())));
                        continue;
                    }

                    agentTasks.add(agentTask);
                } catch (Exception e) {
                    // continue processing other tasks, but log errors for those which can not be parsed
                    logger.error("Failed to parse agent task, task=" + dto + ", error=", e);
                }
            }

            // The event is posted even when every task was dropped. For example, three tasks with
            // one invalid post a list of two, and "[]" posts an empty list.
            eventBus.post(new AgentTasksEvent(agentTasks));
        } catch (JsonParseException e) {
            logger.error("Could not parse agent tasks JSON {}: {}",
                    tasksJson, ExceptionUtils.getRootCauseMessage(e));
        } catch (IllegalArgumentException e) {
            logger.error("Agent task JSON validation failed {}: {}",
                    tasksJson, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    private void handleAgentEvent(String eventJson) {
        try {
            final ServerMessageDto eventMsg = gson.fromJson(eventJson, ServerMessageDto.class);
            // An empty or "null" message holds no event and is ignored like other event types.
            if (eventMsg == null) {
                return;
            }

            // Only two event types are acted on, and any other type is dropped without logging.
            if ("config-change".equals(eventMsg.getType())) {
                eventBus.post(new ConfigurationChangeEvent(eventMsg.getBody()));
            } else if ("discovery-ack".equals(eventMsg.getType())) {
                final String discoveryId = eventMsg.getBody().get("discoveryId");
                // A discovery-ack without a discoveryId posts nothing.
                if (discoveryId != null) {
                    eventBus.post(new DiscoveryAckEvent(discoveryId));
                }
            }
        } catch (JsonParseException e) {
            logger.error("Could not parse agent event JSON {}: {}",
                    eventJson, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /**
     * Body of both poll messages, carrying only the agent id.
     */
    private static class AgentPollMessage {

        public final String agentId;

        AgentPollMessage(String agentId) {
            this.agentId = agentId;
        }
    }
}

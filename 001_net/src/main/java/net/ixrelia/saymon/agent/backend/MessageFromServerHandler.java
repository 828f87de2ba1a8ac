/*
 * Routes messages arriving from the server on three subscribed topics to the agent's update
 * downloader, task scheduler, SNMP trap receiver, discovery runner and service registry. start()
 * must run first, since it reads the agent id and builds the per-agent topic names that both the
 * subscription and the dispatch in handleMessage compare against. Each time a subscription is
 * made, two poll messages are published; after that every message passes through handleMessage,
 * which picks a handler by topic and logs failures instead of rethrowing them. Task messages hold
 * either a whole list to schedule or one task to run once, and event messages hold either a typed
 * notification or an untyped remote service call that is answered asynchronously.
 */
package net.ixrelia.saymon.agent.backend;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.ixrelia.saymon.agent.api.ServiceRegistry;
import net.ixrelia.saymon.agent.api.ServiceRequest;
import net.ixrelia.saymon.agent.api.ServiceResponse;
import net.ixrelia.saymon.agent.backend.message.ApplicationUpdateNotification;
import net.ixrelia.saymon.agent.backend.message.GenericNotification;
import net.ixrelia.saymon.agent.backend.message.MessageFromServer;
import net.ixrelia.saymon.agent.backend.message.Poll;
import net.ixrelia.saymon.agent.backend.message.SensorTaskNotification;
import net.ixrelia.saymon.agent.config.SnmpProperties;
import net.ixrelia.saymon.agent.discovery.DiscoveryRunner;
import net.ixrelia.saymon.agent.dto.JsonMap;
import net.ixrelia.saymon.agent.handler.SensorTaskResultPublisher;
import net.ixrelia.saymon.agent.handler.SensorTaskScheduler;
import net.ixrelia.saymon.agent.snmp.SnmpTrapReceiver;
import net.ixrelia.saymon.agent.task.CreateTaskException;
import net.ixrelia.saymon.agent.task.SensorTask;
import net.ixrelia.saymon.agent.task.SensorTaskType;
import net.ixrelia.saymon.agent.task.TaskValidationResult;
import net.ixrelia.saymon.agent.update.UpdateDownloader;
import net.ixrelia.saymon.agent.util.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MessageFromServerHandler {
    private static final Logger logger = LoggerFactory.getLogger(MessageFromServerHandler.class);

    /**
     * Incoming topics are matched against these case-insensitively; the per-agent prefixes get the
     * agent id appended, so an agent id of 42 gives AGENT_TASKS_42 and AGENT_EVENTS_42, and the
     * consumer group becomes Agent-42.
     */
    private static final String messageSubscriberGroupIdPrefix = "Agent-";
    private static final String applicationUpdateTopic = "AGENT_UPDATE";
    private static final String agentTaskTopicPrefix = "AGENT_TASKS_";
    private static final String agentEventTopicPrefix = "AGENT_EVENTS_";
    private static final String applicationReconfigurationNotificationType = "config-change";
    private static final String networkDiscoveryAcknowledgementNotificationType = "discovery-ack";

    private final AgentIdDataSource agentIdSource;
    private final MessagePublisher messagePublisher;

    private final MessageSubscriber messageSubscriber;

    private final UpdateDownloader updateDownloader;

    private final SensorTaskResultPublisher sensorTaskResultPublisher;
    private final SensorTaskScheduler sensorTaskScheduler;

    private final SnmpTrapReceiver snmpTrapReceiver;

    private final DiscoveryRunner discoveryRunner;

    private final ServiceRegistry serviceRegistry;

    /**
     * Set by start() before subscribing, and messages are only dispatched after the subscription
     * exists, so the handlers can rely on these being filled in.
     */
    private String agentId;
    private String agentTaskTopic;
    private String agentEventTopic;

    /**
     * The topic names must be built before listenForServerMessages runs, because both the topic
     * list and handleMessage's comparisons read them.
     */
    public void start() {
        agentId = agentIdSource.agentId();
        agentTaskTopic = agentTaskTopicPrefix + agentId;
        agentEventTopic = agentEventTopicPrefix + agentId;
        listenForServerMessages();
    }

    /**
     * Subscribes to the shared update topic and the agent's task and event topics under one group
     * id. The error callback logs the failure and calls this method again with the same group and
     * topics, so each failure leads to a fresh subscription attempt.
     */
    private void listenForServerMessages() {
        final var topics = Arrays.asList(applicationUpdateTopic, agentTaskTopic, agentEventTopic);
        final var messageSubscriberGroupId = messageSubscriberGroupIdPrefix + agentId;

        messageSubscriber.subscribe(messageSubscriberGroupId, topics,
                subscription -> {
                    messagePublisher.publish(new Poll.ApplicationUpdate(agentId));
                    messagePublisher.publish(new Poll.AgentTasks(agentId));
                },
                this::handleMessage,
                ex -> {
                    logger.warn("Message subscriber failed. Try to re-subscribe.", ex);
                    listenForServerMessages();
                });
    }

    /**
     * Returns true in all cases: for handled messages, for unknown topics and when a handler
     * throws.
     */
    private boolean handleMessage(MessageFromServer message) {
        try {
            final var topic = message.topic();
            if (applicationUpdateTopic.equalsIgnoreCase(topic)) {
                handleApplicationUpdateNotification(message);
            } else if (agentTaskTopic.equalsIgnoreCase(topic)) {
                handleSensorTaskNotifications(message);
            } else if (agentEventTopic.equalsIgnoreCase(topic)) {
                handleGenericNotification(message);
            } else {
                logger.atWarn()
                        .addKeyValue("kafka.topic", message.topic())
                        .log("Received unexpected message on unknown topic {}.", message);
            }
        } catch (Exception ex) {

            // The log line carries only the exception's message text, and the attached cause is
            // ex.getCause(), not ex itself.
            logger.atError()
                    .setMessage("Failed to handle message " + ex.getMessage())
                    .setCause(ex.getCause())
                    .addKeyValue("kafka.topic", message.topic())
                    .log();
        }

        return true;
    }

    /**
     * Leading whitespace is stripped so the first character decides the shape: '[' means a list
     * handed whole to schedule(), '{' a single task passed to scheduleOnce, and anything else is
     * logged and dropped.
     */
    private void handleSensorTaskNotifications(MessageFromServer message) {
        final var json = message.body().stripLeading();
        if (json.startsWith("[")) {
            // The anonymous TypeReference keeps the generic List<SensorTaskNotification> type
            // available at runtime so the JSON array deserializes into notification objects.
            final var taskNotifications = JsonUtils.<List<SensorTaskNotification>>from(json, new TypeReference<>() {});
            sensorTaskScheduler.schedule(handleSensorTaskNotifications(taskNotifications));
        } else if (json.startsWith("{")) {
            final var taskNotification = JsonUtils.from(json, SensorTaskNotification.class);
            handleSensorTaskNotification(taskNotification).ifPresent(sensorTaskScheduler::scheduleOnce);
        } else {
            logger.warn("Received Invalid message - will be skipped");
            logger.debug("{}", message);
        }
    }

    /**
     * A task that fails validation is reported to the result publisher as an
     * IllegalArgumentException carrying the validation message. Any exception thrown during
     * conversion or validation goes to handleSensorTaskNotificationError instead. Both paths
     * return empty so callers skip the task.
     */
    private Optional<SensorTask> handleSensorTaskNotification(SensorTaskNotification taskNotification) {
        try {
            final var task = SensorTask.from(taskNotification);
            final var validationResult = task.validate();
            if (!validationResult.isOk()) {
                logger.atInfo()
                        .addKeyValue("task", task)
                        .log("Sensor task validation failed {}.", validationResult.getErrorMessage());
                sensorTaskResultPublisher.handleError(
                        task,
                        new IllegalArgumentException(validationResult.getErrorMessage())
                );
                return Optional.empty();
            }
            return Optional.of(task);

        } catch (Exception ex) {
            handleSensorTaskNotificationError(taskNotification, ex);
            return Optional.empty();
        }
    }

    /**
     * The result starts with the agentWatchdog task for this agent, followed by each notification
     * that converts and validates, in input order. An empty input list therefore yields just the
     * watchdog task, and three notifications with one invalid yield three tasks.
     */
    private Collection<SensorTask> handleSensorTaskNotifications(List<SensorTaskNotification> taskNotifications) {
        final var tasks = new ArrayList<SensorTask>(taskNotifications.size());

        final var selfMonitoringTask = new SensorTask(
                SensorTaskType.agentWatchdog,
                agentId,
                "obj",
                null,
                SensorTaskType.agentWatchdog.getSchedulingPeriod(),
                null,
                null
        );
        logger.atDebug()
                .addKeyValue("task", selfMonitoringTask)
                .log("Implicitly add self monitoring task.");
        tasks.add(selfMonitoringTask);

        for (var taskNotification : taskNotifications) {
            logger.debug("{}", taskNotification);
            handleSensorTaskNotification(taskNotification)
                    .ifPresent(tasks::add);
        }
        return tasks;
    }

    /**
     * The full stack trace is logged, at error level, only when debug logging is on; otherwise a
     * warning with just the message is written. Only a CreateTaskException carries a task, so only
     * that case is reported to the result publisher, using the exception's cause.
     */
    private void handleSensorTaskNotificationError(SensorTaskNotification taskNotification, Exception ex) {
        if (logger.isDebugEnabled()) {
            logger.error("Failed to parse sensor task {}. {}", taskNotification, ex.getMessage(), ex);
        } else {
            logger.warn("Failed to parse sensor task {}. {}", taskNotification, ex.getMessage());
        }

        if (ex instanceof final CreateTaskException createTaskException) {
            sensorTaskResultPublisher.handleError(
                    createTaskException.getTask(),
                    createTaskException.getCause()
            );
        }
    }

    /**
     * Parse errors propagate to handleMessage's catch, so a malformed update message is logged
     * there and never reaches the downloader.
     */
    private void handleApplicationUpdateNotification(MessageFromServer message) {
        final var updateNotification = JsonUtils.from(message.body(), ApplicationUpdateNotification.class);
        updateDownloader.handleUpdateRequest(updateNotification);
    }

    /**
     * The body is parsed twice when needed: first as GenericNotification to read its type, then as
     * a ServiceRequest when no type is present.
     */
    private void handleGenericNotification(MessageFromServer message) {
        final var notification = JsonUtils.from(message.body(), GenericNotification.class);
        final var notificationType = notification.type();

        // Messages without a type are remote service calls
        if (notificationType == null) {
            final var serviceRequest = JsonUtils.from(message.body(), ServiceRequest.class);
            handleServiceCall(serviceRequest);
            return;
        }

        // For config-change, the string entries of the notification body become SnmpProperties
        // used to reconfigure the trap receiver.
        if (applicationReconfigurationNotificationType.equalsIgnoreCase(notificationType)) {
            final var request = new JsonMap(notification.body());
            final var snmpProperties = new SnmpProperties(request.getStringMap());
            snmpTrapReceiver.reconfigure(snmpProperties);
        } else if (networkDiscoveryAcknowledgementNotificationType.equalsIgnoreCase(notificationType)) {
            // For discovery-ack, the discovery is acknowledged only if the body has a string
            // discoveryId; otherwise nothing happens.
            final var request = new JsonMap(notification.body());
            request.getStringField("discoveryId")
                    .ifPresent(discoveryRunner::acknowledgeDiscovery);
        } else {
            logger.atWarn()
                    .addKeyValue("kafka.topic", message.topic())
                    .log("Received generic notification with unknown type {}.", message);
        }
    }

    /**
     * Requests missing a service name or requestId are logged and dropped, and no response is
     * published for them.
     */
    private void handleServiceCall(ServiceRequest serviceRequest) {
        if (serviceRequest.service() == null) {
            logger.atWarn().log("Received service call MUST contains service");
            return;
        }
        if (serviceRequest.requestId() == null) {
            logger.atWarn().log("Received service call MUST contains requestId {}.", serviceRequest.service());
            return;
        }

        // runAsync without an executor runs on ForkJoinPool.commonPool(), so handleServiceCall
        // returns immediately. Once the checks pass, a response is always published: the result
        // with a null error on success, or a null result with the serialized exception on failure.
        CompletableFuture.runAsync( () -> {
            Object response = null;
            ServiceResponse.Error err = null;
            try {
                response = serviceRegistry.execute(serviceRequest.service(), serviceRequest.request());
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.atError()
                            .addKeyValue("requestId", serviceRequest.requestId())
                            .addKeyValue("service", serviceRequest.service())
                            .setMessage("Remote call error")
                            .setCause(e)
                            .log();
                } else {
                    logger.atWarn()
                            .addKeyValue("requestId", serviceRequest.requestId())
                            .addKeyValue("service", serviceRequest.service())
                            .setMessage("Remote call error " + e.getMessage())
                            .log();
                }
                err = serializeException(e);
            }
            final var serviceResponse = new ServiceResponse(
                    agentId,
                    serviceRequest.requestId(),
                    serviceRequest.service(),
                    response,
                    err
            );
            messagePublisher.publish(serviceResponse);
        });
    }

    /**
     * Captures the exception's printStackTrace output as a string through an in-memory stream and
     * packs it with the class name and message, which may be null.
     */
    private static ServiceResponse.Error serializeException(Exception err) {
        String stackTrace;
        try (final var os = new ByteArrayOutputStream(); final var pw = new PrintWriter(os)) {
            err.printStackTrace(pw);
            // The PrintWriter buffers its output, so it must be flushed before the byte stream is
            // read, or the trace could come out empty or cut short.
            pw.flush();
            stackTrace = os.toString();
        } catch (IOException ignore) {
            stackTrace = "Error on stackTrace serialization";
        }
        return new ServiceResponse.Error(
                err.getClass().getName(),
                err.getMessage(),
                stackTrace
        );
    }

    public MessageFromServerHandler(
            AgentIdDataSource agentIdSource,
            MessagePublisher messagePublisher,
            MessageSubscriber messageSubscriber,
            UpdateDownloader updateDownloader,
            SensorTaskResultPublisher sensorTaskResultPublisher,
            SensorTaskScheduler sensorTaskScheduler,
            SnmpTrapReceiver snmpTrapReceiver,
            DiscoveryRunner discoveryRunner,
            ServiceRegistry serviceRegistry
    ) {
        this.agentIdSource = agentIdSource;
        this.messagePublisher = messagePublisher;
        this.messageSubscriber = messageSubscriber;
        this.updateDownloader = updateDownloader;
        this.sensorTaskResultPublisher = sensorTaskResultPublisher;
        this.sensorTaskScheduler = sensorTaskScheduler;
        this.snmpTrapReceiver = snmpTrapReceiver;
        this.discoveryRunner = discoveryRunner;
        this.serviceRegistry = serviceRegistry;
    }
}

/*
 * Listens on the Guava EventBus for sensor readings, sensor errors and result metadata. Each event
 * becomes an AgentTaskResult stamped with the agent id, version and build, and is written to the
 * sink injected under the "Kafka" qualifier. Readings and metadata share one path with the event's
 * data as payload, while errors carry a SensorError built from the innermost cause. The bean
 * registers after construction and unregisters before destruction, so events are only handled
 * while it is live. A ConnectionException on send is logged and the result is dropped, with no
 * retry.
 */
package net.ixrelia.saymon.agent.handler;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.config.AgentConfiguration;
import net.ixrelia.saymon.agent.connection.AgentIdDataSource;
import net.ixrelia.saymon.agent.connection.AgentTaskResultSink;
import net.ixrelia.saymon.agent.connection.ConnectionException;
import net.ixrelia.saymon.agent.dto.result.AgentTaskResult;
import net.ixrelia.saymon.agent.dto.result.SensorError;
import net.ixrelia.saymon.agent.event.ResultMetadataEvent;
import net.ixrelia.saymon.agent.event.SensorErrorEvent;
import net.ixrelia.saymon.agent.event.SensorReadingsEvent;
import net.ixrelia.saymon.agent.os.CommandExecutionException;
import net.ixrelia.saymon.agent.task.AgentTask;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("UnusedDeclaration")
public class AgentTaskResultHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final AgentTaskResultSink agentTaskResultSink;
    private final AgentConfiguration config;
    private final EventBus eventBus;
    private final AgentIdDataSource agentIdSource;

    @Autowired
    public AgentTaskResultHandler(@Qualifier("Kafka") AgentTaskResultSink agentTaskResultSink,
                                  EventBus eventBus,
                                  AgentConfiguration config,
                                  AgentIdDataSource agentIdSource) {
        this.eventBus = eventBus;
        this.agentTaskResultSink = agentTaskResultSink;
        this.config = config;
        this.agentIdSource = agentIdSource;
    }

    /**
     * Registration waits for construction because the bus may deliver events at once, and the
     * handlers need every injected field to be set.
     */
    @PostConstruct
    private void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    private void preDestroy() {
        eventBus.unregister(this);
    }

    /**
     * AllowConcurrentEvents lets the bus call these handlers from several threads at once. Only
     * final injected fields are read here, and each call builds its own result object.
     */
    @Subscribe @AllowConcurrentEvents
    public void handleSensorReadings(SensorReadingsEvent event) {
        handleResultData(event.getAgentTask(), event.getSensorReadings());
    }

    @Subscribe @AllowConcurrentEvents
    public void handleSensorError(SensorErrorEvent event) {
        AgentTask agentTask = event.getAgentTask();

        if (agentTask.getEntityId() == null || agentTask.getEntityType() == null) {
            // tasks without an entity are not reported
            return;
        }

        // sensor error is sent right away when it occurs
        AgentTaskResult result = AgentTaskResult.from(agentTask);
        fillInAgentInfo(result);

        Throwable ex = event.getException();

        // When a root cause is found it replaces ex, so the reported class name and message belong
        // to the innermost exception rather than to a wrapper.
        Throwable cause = ExceptionUtils.getRootCause(ex);
        if (cause != null) {
            ex = cause;
        }

        // Stays null for every failure except a command that ended with exit code 143.
        Integer errorCode = null;
        if (ex instanceof CommandExecutionException) {
            CommandExecutionException commandEx = (CommandExecutionException) ex;

            // getExitCode can be null, and the null test comes first so the comparison with 143
            // never unboxes a null.
            if (commandEx.getExitCode() != null && commandEx.getExitCode() == 143) {
                // exit code 143 (TERM + 128) is reported with the custom 'KILLED' error code
                errorCode = Constants.SaymonErrorCodes.KILLED.getValue();
            }
        }

        result.setSensorError(new SensorError(ex.getClass().getName(), ex.getMessage(), errorCode));

        sink(result);
    }

    @Subscribe @AllowConcurrentEvents
    public void handleResultMetadata(ResultMetadataEvent event) {
        handleResultData(event.getAgentTask(), event.getResultMetadata());
    }

    /**
     * Shared by readings and metadata. The result is built from the task, stamped, given the data
     * as payload and sent at once.
     */
    private void handleResultData(AgentTask agentTask, Object data) {
        AgentTaskResult result = AgentTaskResult.from(agentTask);
        fillInAgentInfo(result);

        result.setPayload(data);
        sink(result);
    }

    /**
     * Builds the version as major.minor.incremental with an optional -qualifier. For example, 2,
     * 5, 1 and "beta" give "2.5.1-beta", and without a qualifier they give "2.5.1".
     */
    private void fillInAgentInfo(AgentTaskResult result) {
        ArtifactVersion version = config.getAgentVersion();
        StringBuilder versionSb = new StringBuilder();
        versionSb.append(version.getMajorVersion()).append('.').
                append(version.getMinorVersion()).append('.').
                append(version.getIncrementalVersion());

        if (version.getQualifier() != null) {
            versionSb.append('-').append(version.getQualifier());
        }

        // The agent id is fetched from its source for every result rather than kept in a field.
        result.setAgentId(agentIdSource.getAgentId().checkedGet());
        result.setAgentVersion(versionSb.toString());
        result.setAgentBuild(config.getAgentBuild());
    }

    private void sink(AgentTaskResult agentTaskResult) {
        try {
            // The log line cuts the result text to Constants.RESULT_TRIM_SIZE characters so large
            // payloads don't flood the log.
            logger.info("<== Sending result data: {} over {}",
                    StringUtils.abbreviate(agentTaskResult.toString(), Constants.RESULT_TRIM_SIZE), agentTaskResultSink);
            agentTaskResultSink.writeAgentTaskResult(agentTaskResult);
        } catch (ConnectionException ex) {
            // Only the root cause message is logged, not the stack trace, and the caller goes on
            // as if the send had worked.
            logger.error("Could not send task result: {}", ExceptionUtils.getRootCauseMessage(ex));
        }
    }

}

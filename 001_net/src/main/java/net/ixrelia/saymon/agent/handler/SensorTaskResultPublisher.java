/*
 * Turns readings, sensor metadata and failures into SensorTaskResult messages stamped with the
 * agent id and optional build metadata, and hands them to the message publisher. Publishing
 * failures are logged and swallowed, so callers such as the scheduler and the worker never see
 * them.
 */
package net.ixrelia.saymon.agent.handler;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.backend.message.SensorTaskResult;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.config.BuildMetadata;
import net.ixrelia.saymon.agent.os.CommandExecutionException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTask;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SensorTaskResultPublisher {

  private static final Logger logger =
      LoggerFactory.getLogger(SensorTaskResultPublisher.class);

  private final MessagePublisher messagePublisher;
  private final AgentIdDataSource agentIdSource;
  @Nullable
  private final BuildMetadata build;

  public SensorTaskResultPublisher(MessagePublisher messagePublisher,
                                   AgentProperties agentProperties,
                                   AgentIdDataSource agentIdSource) {
    this.messagePublisher = messagePublisher;
    this.agentIdSource = agentIdSource;
    // Absent build metadata is stored as null and passed as is into every result.
    this.build = agentProperties.build().orElse(null);
  }

  public void handleReadings(SensorTask task, Object readings, TaskResultHeaders headers) {
    var result = SensorTaskResult.readings(
        task, agentIdSource.agentId(), build, readings, headers);

    doPublish(result);
  }

  public void handleMetadata(SensorTask task, ResultMetadata metadata) {
    var result = SensorTaskResult.metadata(
        task, agentIdSource.agentId(), build, metadata);

    doPublish(result);
  }

  public void handleError(SensorTask task, Throwable cause) {
    // Starts from empty headers, so the request id is the only header this path adds.
    handleError(task, cause, new TaskResultHeaders());
  }

  public void handleError(SensorTask task, Throwable cause, TaskResultHeaders headers) {
    if (task.entityId() == null || task.entityType() == null) {
      // we can't process task without valid entityId & entityType
      // stop processing such malformed task
      logger.atWarn()
          .addKeyValue("task", task)
          .log("Can't handle sensor error because sensor task is malformed.");
      return;
    }

    // Written into the caller's headers map, which on the worker path is the worker's own map. A
    // null request id is stored as a null value.
    headers.put(TaskResultHeaders.REQUEST_ID, task.requestId());

    Integer errorCode = null;
    if (cause instanceof CommandExecutionException commandExecutionException) {
      // add custom error code if task was killed
      final Integer exitCode = commandExecutionException.getExitCode();
      // Only a CommandExecutionException with exit code 143 maps to the KILLED code; every other
      // cause publishes a null errorCode.
      if (exitCode != null && exitCode == 143) {
        errorCode = Constants.SaymonErrorCodes.KILLED.getValue();
      }
    }
    var result = SensorTaskResult
        .error(task, agentIdSource.agentId(), build, cause, errorCode, headers);
    doPublish(result);
  }

  private void doPublish(SensorTaskResult taskResult) {
    try {
      // Any exception here, including a runtime one from the publisher, is logged with the result
      // and not rethrown.
      messagePublisher.publish(taskResult);
    } catch (Exception ex) {
      logger.warn("Failed to publish sensor task result {}.", taskResult, ex);
    }
  }
}

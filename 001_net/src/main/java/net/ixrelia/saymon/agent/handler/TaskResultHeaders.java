package net.ixrelia.saymon.agent.handler;

import java.util.HashMap;

/**
 * Plain HashMap without synchronization; each run builds its own instance.
 */
public class TaskResultHeaders extends HashMap<String, Object> {

  /**
   * Represent the string identifier that refers to the specific agent
   */
  public static final String AGENT_ID = "agentId";

  /**
   * Represent the string identifier that refers to the specific entity hosted by agent
   */
  public static final String ENTITY_ID = "entityId";

  /**
   * String representation of entity type identifier in task handler.
   */
  public static final String ENTITY_TYPE = "entityType";

  /**
   * Represent the agent version.
   */
  public static final String AGENT_VERSION = "version";

  /**
   * When the sensor job was scheduled for execution at agent side.
   */
  public static final String TASK_SCHEDULE_TIME = "scheduleTime";

  /**
   * Represent the unique identifier that could be used to trace this request over the Saymon system.
   */
  public static final String TRACE_ID = "traceId";

  /**
   * Represent the unix timestamp identifier when the sensor job actually started
   */
  public static final String JOB_START_TIME = "startTime";

  /**
   * Represent the unix timestamp identifier when this job/metric is completed
   */
  public static final String JOB_COMPLETE_TIME = "completeTime";

  /**
   * Represent the unix timestamp identifier when the resulting message is going to be sent.
   */
  public static final String RESULT_SEND_TIME = "sendTime";

  /**
   * If specified sensor poll call would calculate these statistic on top of the readings.
   */
  public static final String STAT_OPERATORS = "statOperators";

  /**
   * ID of the initial request.
   */
  public static final String REQUEST_ID = "requestId";

  /**
   * True even when the key is mapped to null.
   */
  public boolean hasStatOperators() {
    return containsKey(STAT_OPERATORS);
  }
}

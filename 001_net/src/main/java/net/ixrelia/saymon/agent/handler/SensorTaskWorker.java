/*
 * Polls one sensor and publishes either its readings or its root failure, building fresh headers
 * with entity, trace and timing data on each run. The scheduler reuses one instance for every
 * periodic run of a task. createdAt, and with it the schedule time header, therefore stays the
 * time the instance was built.
 */
package net.ixrelia.saymon.agent.handler;

import java.util.Optional;
import java.util.UUID;

import lombok.NonNull;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.task.SensorTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SensorTaskWorker implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(SensorTaskWorker.class);

  private final long createdAt;
  private final SensorTask task;
  private final Sensor sensor;
  private final SensorTaskResultPublisher sensorTaskResultPublisher;

  public SensorTaskWorker(@NonNull SensorTask task,
                          @NonNull Sensor sensor,
                          @NonNull SensorTaskResultPublisher sensorTaskResultPublisher) {
    this.createdAt = System.currentTimeMillis();
    this.task = task;
    this.sensor = sensor;
    this.sensorTaskResultPublisher = sensorTaskResultPublisher;
  }

  @Override
  public void run() {
    // Each run without a request id gets a new random trace id, so periodic runs are not linked by
    // trace.
    String traceId = Optional.ofNullable(task.requestId())
        .orElseGet(() -> UUID.randomUUID().toString());

    final var headers = new TaskResultHeaders();

    headers.put(TaskResultHeaders.ENTITY_ID, task.entityId());
    headers.put(TaskResultHeaders.ENTITY_TYPE, task.entityType());
    headers.put(TaskResultHeaders.TRACE_ID, traceId);
    // createdAt is set once in the constructor, so with a reused worker the gap between
    // JOB_START_TIME and this value grows with every run.
    headers.put(TaskResultHeaders.TASK_SCHEDULE_TIME, createdAt);
    headers.put(TaskResultHeaders.JOB_START_TIME, System.currentTimeMillis());

    Optional.ofNullable(task.statOperators())
        .ifPresent(val -> headers.put(TaskResultHeaders.STAT_OPERATORS, val));

    // REQUEST_ID is added only when present, unlike handleError, which writes it even when null.
    Optional.ofNullable(task.requestId())
        .ifPresent(val -> headers.put(TaskResultHeaders.REQUEST_ID, val));

    try {
      log.atDebug()
          .addKeyValue("task", task)
          .addKeyValue("trace.id", traceId)
          .log("Poll sensor readings.");

      Object readings = sensor.getReadings();

      headers.put(TaskResultHeaders.JOB_COMPLETE_TIME, System.currentTimeMillis());

      log.atDebug()
          .addKeyValue("task", task)
          .addKeyValue("trace.id", traceId)
          .addKeyValue("readings", readings)
          .log("Readings successfully polled.");

      sensorTaskResultPublisher.handleReadings(task, readings, headers);

    } catch (Exception ex) {
      log.atWarn()
          .addKeyValue("task", task)
          .addKeyValue("trace.id", traceId)
          .log("Failed to poll sensor. {}", ex.getMessage());

      log.atDebug()
          .addKeyValue("task", task)
          .addKeyValue("trace.id", traceId)
          .log("{}", ex);

      // Only the innermost cause is published. A looping cause chain throws
      // IllegalArgumentException from here, out of the catch block, and no error is published for
      // that run.
      var cause = getRootCause(ex);

      headers.put(TaskResultHeaders.JOB_COMPLETE_TIME, System.currentTimeMillis());

      sensorTaskResultPublisher.handleError(task, cause, headers);
    }
  }

  // Walks the cause chain; a slow pointer advancing every second step detects loops.
  private static Throwable getRootCause(Throwable throwable) {
    // For A caused by B caused by C, the walk visits B, then C, while the slow pointer moves to B
    // only on the second step, and C is returned. For A caused by B caused by A, the second step
    // lands on A, which equals the slow pointer, so it throws.
    var slowPointer = throwable;
    var advanceSlowPointer = false;
    Throwable cause;

    while ((cause = throwable.getCause()) != null) {
      throwable = cause;

      if (throwable == slowPointer) {
        throw new IllegalArgumentException("Loop in causal chain detected.", throwable);
      }
      if (advanceSlowPointer) {
        slowPointer = slowPointer.getCause();
      }

      advanceSlowPointer = !advanceSlowPointer;
    }
    return throwable;
  }

  @Override
  public String toString() {
    return "SensorTaskWorker{" +
        "task=" + task +
        '}';
  }

  public SensorTask getTask() {
    return task;
  }
}

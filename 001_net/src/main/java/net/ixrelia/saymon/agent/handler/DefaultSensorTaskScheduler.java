/*
 * Keeps sensor tasks polling periodically and reconciles them against each full task list it
 * receives. Every entry in scheduledTasks pairs a task with a handle that cancels its current
 * step: first the worker's future on the cached pool, then, once that run succeeds, the
 * single-thread scheduler's timer that submits the next run after the task period. Both the
 * completion callback and the timer re-check, under the id's striped lock, that the map still
 * holds this exact task instance. Unscheduling or replacing a task therefore ends its old chain.
 */
package net.ixrelia.saymon.agent.handler;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Striped;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import net.ixrelia.saymon.agent.util.AgentUtils;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorFactoryResolver;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.task.SensorTask;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SensorScheduler implementation build top on {@link java.util.concurrent.ScheduledExecutorService}.
 */
@Component
public class DefaultSensorTaskScheduler implements SensorTaskScheduler {

  private static final Logger logger =
      LoggerFactory.getLogger(DefaultSensorTaskScheduler.class);

  /**
   * Each executor gets up to this many seconds in close, so close can block for about 30 seconds
   * in total.
   */
  private static final int gracefulShutdownTimeoutSeconds = 15;

  private final SensorFactoryResolver sensorFactoryResolver;
  private final SensorTaskResultPublisher sensorTaskResultPublisher;

  /**
   * Keyed by task id. The right side is replaced at each step, so cancelling it stops whichever of
   * the running worker or the pending timer is current.
   */
  private final Map<String, Pair<SensorTask, Cancellable>> scheduledTasks = new ConcurrentHashMap<>();
  private final ListeningExecutorService executorService;
  private final ScheduledExecutorService scheduleExecutorService;

  /**
   * Ids hash onto 64 locks, so two different ids can share one. The lock serializes map changes
   * for an id between the callbacks and unscheduling.
   */
  private final Striped<Lock> scheduleLock = Striped.lock(64);

  public DefaultSensorTaskScheduler(
      SensorFactoryResolver sensorFactoryResolver,
      SensorTaskResultPublisher sensorTaskResultPublisher) {
    this.sensorFactoryResolver = sensorFactoryResolver;
    this.sensorTaskResultPublisher = sensorTaskResultPublisher;

    ThreadFactory threadFactory = AgentUtils.poolNameThreadFactory("task");
    // Workers run on a cached pool that adds threads for concurrent runs, while the single
    // scheduler thread only fires timers that resubmit workers.
    executorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(threadFactory));
    scheduleExecutorService = Executors.newSingleThreadScheduledExecutor();
  }

  @Override
  public synchronized void close() throws Exception {
    logger.debug("Start tasks scheduler shutdown process. Unschedule all tasks and shutdown executors.");

    // Unscheduling removes every entry first, so callbacks of runs still finishing find no entry
    // and schedule nothing more before the executors stop.
    unScheduleTasks(scheduledTasks.keySet());

    executorService.shutdown();
    scheduleExecutorService.shutdown();

    if (executorService.awaitTermination(gracefulShutdownTimeoutSeconds, TimeUnit.SECONDS)) {
      logger.debug("Tasks executor stopped successfully.");
    } else {
      logger.warn("Failed to gracefully shutdown tasks executor.");
    }

    if (scheduleExecutorService.awaitTermination(gracefulShutdownTimeoutSeconds, TimeUnit.SECONDS)) {
      logger.debug("Tasks scheduled executor stopped successfully.");
    } else {
      logger.warn("Failed to gracefully shutdown tasks scheduled executor.");
    }
  }

  @Override
  public int getTasksNumber() {
    return scheduledTasks.size();
  }

  @Override
  public void schedule(Collection<SensorTask> tasks) {
    Objects.requireNonNull(tasks, "tasks could not be null");

    // Ids of listed tasks handled without an exception come back, unchanged ones included. The
    // difference below therefore holds entries this list no longer names.
    var scheduledIds = doSchedule(tasks);

    var tasksToDelete = new HashSet<>(scheduledTasks.keySet());
    tasksToDelete.removeAll(scheduledIds);

    unScheduleTasks(tasksToDelete);
  }

  @Override
  public void scheduleOnce(SensorTask task) {
    try {
      SensorRequest payload = task.payload();
      SensorFactory<?> sensorFactory = sensorFactoryResolver.from(task.type());
      Sensor sensor = ((SensorFactory) sensorFactory).createSensor(payload);
      Optional<ResultMetadata> resultMetadata = sensor.getResultMetadata();
      resultMetadata.ifPresent(metadata -> sensorTaskResultPublisher.handleMetadata(task, metadata));
      var sensorTaskWorker = new SensorTaskWorker(task, sensor, sensorTaskResultPublisher);
      // The worker is submitted once and never put in scheduledTasks, so getTasksNumber does not
      // count it and schedule cannot cancel it.
      executorService.submit(sensorTaskWorker);
    } catch (Exception e) {
      sensorTaskResultPublisher.handleError(task, e);
    }
  }

  private Set<String> doSchedule(Collection<SensorTask> tasks) {
    var ids = new HashSet<String>(tasks.size());
    List<SensorTask> notScheduledTasks = new ArrayList<>();

    for (SensorTask task : tasks) {
      final String taskId = task.getId();

      var scheduledTaskPair = scheduledTasks.get(taskId);

      try {
        if (scheduledTaskPair != null) {
          var scheduledTask = scheduledTaskPair.getLeft();
          // Tasks compare by equals here, so an equal task arriving as a new instance is skipped
          // and the stored instance keeps driving the chain.
          if (!scheduledTask.equals(task)) {
            logger.atInfo()
                .addKeyValue("task", task)
                .log("Re-scheduling changed task.");
            var lock = scheduleLock.get(taskId);
            lock.lock();
            try {
              // reschedule task; the old chain's callbacks find no entry of theirs and stop
              scheduledTasks.remove(taskId).getRight().cancel();
            } finally {
              lock.unlock();
            }
            scheduleTask(task, 0);
          } else {
            // skip task re-schedulation
            logger.atDebug()
                .addKeyValue("task", task)
                .log("Skip unmodified task.");
          }
        } else {
          // New tasks are collected first and scheduled after the loop, so each one gets a stagger
          // based on its position in this batch.
          notScheduledTasks.add(task);
        }

        ids.add(taskId);
      } catch (Exception ex) {
        logger.atWarn()
            .addKeyValue("task", task)
            .log("Failed to schedule task.", ex);
      }
    }

    if (!notScheduledTasks.isEmpty()) {
      for (int i = 0; i < notScheduledTasks.size(); i++) {
        var task = notScheduledTasks.get(i);
        // smooth introduce scheduled tasks
        // initialDelay = floor(1000 * ln(i + 1) / ln(2.2)) millis
        long initialDelay = (long)(1000.0 * Math.log(1 + i) / Math.log(2.2));

        logger.atInfo()
            .addKeyValue("task", task)
            .addKeyValue("initialDelay", initialDelay)
            .log("Schedule new task.");

        // The first run is still submitted at once. initialDelay only lengthens the wait before
        // the second run, and later runs pass 0.
        scheduleTask(task, initialDelay);
      }
    }

    return ids;
  }

  private void scheduleTask(SensorTask task, long initialDelay) {
    try {
      SensorRequest payload = task.payload();
      SensorFactory<?> sensorFactory = sensorFactoryResolver.from(task.type());
      // Any exception while resolving the factory or building the sensor is reported through
      // handleError, and the task then gets no map entry.
      Sensor sensor = ((SensorFactory) sensorFactory).createSensor(payload);
      Optional<ResultMetadata> resultMetadata = sensor.getResultMetadata();
      // Metadata, when the sensor has any, is published once per scheduling, before the first run.
      resultMetadata.ifPresent(metadata -> sensorTaskResultPublisher.handleMetadata(task, metadata));
      var sensorTaskWorker = new SensorTaskWorker(task, sensor, sensorTaskResultPublisher);
      scheduleTaskWorker(task, sensorTaskWorker, task.period().toMillis(), initialDelay);
    } catch (Exception e) {
      sensorTaskResultPublisher.handleError(task, e);
    }
  }

  private void scheduleTaskWorker(
      SensorTask sensorTask,
      SensorTaskWorker sensorTaskWorker,
      long delay,
      long initialDelay) {

    // The entry is put before addCallback, so onSuccess still finds this task's entry even when it
    // runs at once because the worker already finished.
    ListenableFuture<?> future = executorService.submit(sensorTaskWorker);
    scheduledTasks.put(sensorTask.getId(), Pair.of(sensorTask,
        new ScheduledFutureCancellable(future)));

    Futures.addCallback(future, new FutureCallback<Object>() {
      @Override
      public void onSuccess(Object result) {
        var lock = scheduleLock.get(sensorTask.getId());
        lock.lock();
        try {
          // A missing or replaced entry means the task was unscheduled or changed meanwhile, so
          // the chain stops here.
          if (isScheduled(sensorTask)) {
            // The timer waits delay plus initialDelay. When it fires, it takes the lock and checks
            // again, since the task may have been dropped while it waited.
            final ScheduledFuture<?> scheduledFuture = scheduleExecutorService.schedule(() -> {
                  lock.lock();
                  try {
                    if (isScheduled(sensorTask)) {
                      scheduleTaskWorker(sensorTask, sensorTaskWorker, delay, 0);
                    }
                  } finally {
                    lock.unlock();
                  }
                },
                delay + initialDelay,
                TimeUnit.MILLISECONDS);

            // Swapping the handle to the timer means a later cancel stops the pending submit
            // rather than the already finished worker.
            scheduledTasks.put(sensorTask.getId(), Pair.of(sensorTask,
                new ScheduledFutureCancellable(scheduledFuture)));
          }
        } finally {
          lock.unlock();
        }
      }

      @Override
      public void onFailure(Throwable t) {
        // Cancellation comes from cancel(true) during unscheduling and is ignored; any other
        // failure is rethrown from the callback.
        if (!(t instanceof CancellationException)) {
          throw new RuntimeException("Unexpected onFailure() callback", t);
        }
      }
    }, executorService);
  }

  private boolean isScheduled(SensorTask sensorTask) {
    var scheduledTaskPair = scheduledTasks.get(sensorTask.getId());
    // Compared by identity, not equals: a replacement or re-added task is a new instance, so
    // callbacks of the old chain see false.
    return scheduledTaskPair != null && scheduledTaskPair.getLeft() == sensorTask;
  }

  private void unScheduleTasks(Set<String> ids) {
    // Iterates over a copy because close passes the live key set, which this loop removes from.
    for (var id : new HashSet<>(ids)) {
      var lock = scheduleLock.get(id);
      lock.lock();
      try {
        var taskPair = scheduledTasks.remove(id);
        assert taskPair != null;

        logger.atInfo()
            .addKeyValue("task", taskPair.getLeft())
            .log("Unschedule stale task.");

        // cancel all futures associated with the task
        taskPair.getRight().cancel();
      } finally {
        lock.unlock();
      }
    }
  }

  private interface Cancellable {
    void cancel();
  }

  /**
   * cancel(true) interrupts a worker that is running; a timer that has not fired never runs.
   */
  private record ScheduledFutureCancellable(Future<?>... futures) implements Cancellable {

    @Override
    public void cancel() {
      for (var f : futures) {
        f.cancel(true);
      }
    }
  }
}

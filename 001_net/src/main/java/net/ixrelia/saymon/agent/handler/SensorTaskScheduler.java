package net.ixrelia.saymon.agent.handler;

import java.util.Collection;

import net.ixrelia.saymon.agent.task.SensorTask;

/**
 * Schedule sensors polling tasks.
 *
 * @see #schedule(Collection)
 */
public interface SensorTaskScheduler extends AutoCloseable {

  /**
   * Returns total number of scheduled tasks.
   */
  int getTasksNumber();

  /**
   * Schedule tasks for periodic execution. This operation is idempotent. New tasks not present at
   * scheduler internals would be scheduled.
   */
  void schedule(Collection<SensorTask> task);

  /**
   * Execute scheduled task only once. Such tasks would not be scheduled for execution
   * next time.
   */
  void scheduleOnce(SensorTask task);
}

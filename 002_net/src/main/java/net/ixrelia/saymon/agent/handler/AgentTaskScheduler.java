/*
 * Keeps at most one live schedule per task id in scheduledTasks, mapping the id to the AgentTask
 * and a Cancellable for its current run or pending delay. Each AgentTasksEvent carries the full
 * task list. New or changed tasks are scheduled afresh, equal ones are left running, and ids
 * missing from the list are cancelled. The self-monitoring watchdog created in postConstruct is
 * never touched by events, and only destroy stops it. Configuration picks one of two run modes: a
 * cached pool plus one scheduler thread that re-submits the worker a period after each run ends,
 * or one fixed-delay Timer per task. Striped per-id locks stop removal and replacement from
 * interleaving with the chain of next-run callbacks.
 */
package net.ixrelia.saymon.agent.handler;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Striped;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.ixrelia.saymon.agent.config.AgentConfiguration;
import net.ixrelia.saymon.agent.connection.AgentIdDataSource;
import net.ixrelia.saymon.agent.event.AgentTasksEvent;
import net.ixrelia.saymon.agent.event.ResultMetadataEvent;
import net.ixrelia.saymon.agent.lang.Cancellable;
import net.ixrelia.saymon.agent.lang.TimePeriod;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTask;
import net.ixrelia.saymon.agent.task.AgentWatchdogTask;
import net.ixrelia.saymon.agent.task.SensorFactoryResolver;
import net.ixrelia.saymon.agent.task.TaskPayload;
import net.ixrelia.saymon.agent.util.AgentUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("UnusedDeclaration")
public class AgentTaskScheduler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final EventBus eventBus;
    private final SensorFactoryResolver sensorFactoryResolver;
    private final AgentIdDataSource agentIdSource;
    private final AgentConfiguration agentConfiguration;
    /**
     * Maps each id to the task and its Cancellable. In pooled mode the Cancellable is swapped on
     * every step, first the running future and then the pending delay, so cancel always hits the
     * current stage.
     */
    private final Map<String, Pair<AgentTask, Cancellable>> scheduledTasks;

    /**
     * Once disableMetadata clears this flag, later (re)schedules post no ResultMetadataEvent.
     * Nothing here sets it back.
     */
    private volatile boolean metadataEnabled = true;
    private final AtomicReference<AgentTask> selfMonitoringTaskRef = new AtomicReference<>();

    /**
     * These two executors are only created in pooled mode and stay null otherwise, which is why
     * destroy checks them for null.
     */
    private ListeningExecutorService executorService;
    private ScheduledExecutorService scheduleExecutorService;
    /**
     * 64 stripes shared by all ids. Two ids may hash to the same lock, which only adds waiting and
     * never changes the outcome.
     */
    private final Striped<Lock> scheduleLock = Striped.lock(64);

    @Autowired
    public AgentTaskScheduler(EventBus eventBus, SensorFactoryResolver sensorFactoryResolver,
                              AgentIdDataSource agentIdSource, AgentConfiguration agentConfig) {
        this.eventBus = eventBus;
        this.sensorFactoryResolver = sensorFactoryResolver;
        this.agentIdSource = agentIdSource;
        this.agentConfiguration = agentConfig;
        this.scheduledTasks = new ConcurrentHashMap<>();

        if (agentConfig.isOptimizedThreadManagement()) {
            executorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
                    AgentUtils.poolNameThreadFactory("AgentTasks")));

            scheduleExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
    }

    @PostConstruct
    public void postConstruct() {
        this.eventBus.register(this);
        // The watchdog goes through the normal scheduling path, and its reference is kept so that
        // later event lists and unScheduleTasks skip its id.
        AgentWatchdogTask selfMonTask = new AgentWatchdogTask(agentIdSource.getAgentId().checkedGet());

        this.selfMonitoringTaskRef.set(selfMonTask);
        scheduleTasks(Collections.singleton(selfMonTask));
    }

    @PreDestroy
    public void preDestroy() {
        this.eventBus.unregister(this);
        destroy();
    }

    public int getTasksNumber() {
        return scheduledTasks.size();
    }

    @Subscribe
    public void handleTasksEvent(AgentTasksEvent event) {
        try {
            // Holds only the ids that were scheduled or found unchanged. A task that failed to
            // schedule is left out, and if it replaced an old entry, that entry was already
            // removed.
            Set<String> scheduledIds = scheduleTasks(event.getTaskList());

            // check if some old tasks have remained
            unScheduleTasks(Sets.difference(scheduledTasks.keySet(), scheduledIds));
        } catch (Exception e) {
            logger.error("Error while scheduling tasks", e);
        }
    }

    public void disableMetadata() {
        metadataEnabled = false;
    }

    private Set<String> scheduleTasks(Collection<AgentTask> agentTasks) {
        Set<String> processedIds = new HashSet<>(agentTasks.size());
        AgentTask selfMonitoringTask = this.selfMonitoringTaskRef.get();

        for (AgentTask task : agentTasks) {
            String taskId = task.getId();

            Pair<AgentTask, Cancellable> entry = scheduledTasks.get(taskId);
            try {
                if (entry != null) {

                    // continue also skips adding the id to processedIds, so the id shows up in the
                    // difference, and unScheduleTasks passes over it by the same check.
                    if (selfMonitoringTask != null && taskId.equals(selfMonitoringTask.getId())) {
                        continue; // never reschedule the self-monitoring task
                    }

                    AgentTask existingTask = entry.getLeft();

                    // Equality uses AgentTask.equals, so any difference counts as a change, and
                    // the task gets a new sensor, worker and schedule.
                    if (!existingTask.equals(task)) {
                        logger.info("Re-scheduling changed task: {}", task);
                        Lock lock = scheduleLock.get(taskId);
                        lock.lock();
                        try {
                            // the old run's callbacks find no entry of theirs and stop
                            scheduledTasks.remove(taskId).getRight().cancel();
                        } finally {
                            lock.unlock();
                        }
                        scheduleTask(task);
                    } else {
                        logger.debug("Task has not changed, skipping: {}", task);
                    }
                } else {
                    logger.info("Scheduling new task: {}", task);
                    scheduleTask(task);
                }
                processedIds.add(taskId);
            } catch (IllegalArgumentException e) {
                logger.error("Failed to schedule task: {}", task, e);
            } catch (Exception e) {
                logger.error("Failed to schedule task: " + task, e);
            }
        }

        return processedIds;
    }

    /**
     * Resolves the sensor factory by task type, posts its result metadata before the first run,
     * creates the sensor from the payload and hands a new worker to scheduleTaskWorker. This runs
     * again on every re-schedule, so a changed task posts its metadata again.
     */
    private void scheduleTask(AgentTask agentTask) {
        try {
            TaskPayload payload = agentTask.getPayload();

            SensorFactory<?> sensorFactory = sensorFactoryResolver.from(agentTask.getType());
            Optional<ResultMetadata> resultMeta = sensorFactory.getResultMetadata();

            if (metadataEnabled && resultMeta.isPresent()) {
                eventBus.post(new ResultMetadataEvent(agentTask, resultMeta.get()));
            }

            // The raw cast lets the payload be passed to a factory whose type parameter is unknown
            // here.
            Sensor sensor = ((SensorFactory) sensorFactory).createSensor(payload);

            final AgentTaskWorker agentTaskWorker = new AgentTaskWorker(eventBus, agentTask, sensor);

            scheduleTaskWorker(agentTask, agentTaskWorker, agentTask.getPeriod());
        } catch (NullPointerException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private void scheduleTaskWorker(final AgentTask agentTask, final AgentTaskWorker agentTaskWorker,
                                    final TimePeriod period) {
        if (agentConfiguration.isOptimizedThreadManagement()) {
            // The first run is submitted at once, with no initial delay.
            ListenableFuture<?> future = executorService.submit(agentTaskWorker);
            // The entry is stored before the callback is attached. If the run has already ended,
            // addCallback calls onSuccess right away, and that call must find this very entry to
            // continue the chain.
            scheduledTasks.put(agentTask.getId(),
                    Pair.of(agentTask, (Cancellable) new ScheduledFutureCancellable(future)));

            Futures.addCallback(future, new FutureCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    // schedule next task
                    Lock lock = scheduleLock.get(agentTask.getId());
                    lock.lock();

                    try {
                        // If the id was removed or replaced in the meantime (unscheduled or
                        // changed), no next run is scheduled, which ends the cycle.
                        if (isScheduled(agentTask)) { // validate if scheduling prohibited
                            // Fixed delay between runs. With a period of 30 s and a run taking 2
                            // s, runs start about 32 s apart.
                            ScheduledFuture<?> scheduledFuture = scheduleExecutorService.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    Lock lock = scheduleLock.get(agentTask.getId());
                                    lock.lock();
                                    try {
                                        // Checked again under the lock because the task may have
                                        // been removed or replaced during the delay, after this
                                        // delay had already started running.
                                        if (isScheduled(agentTask)) {
                                            scheduleTaskWorker(agentTask, agentTaskWorker, period);
                                        }
                                    } finally {
                                        lock.unlock();
                                    }
                                }
                            }, period.toMilliseconds(), TimeUnit.MILLISECONDS);

                            // Swaps in the delay future so that a cancel during the wait stops the
                            // next submit.
                            scheduledTasks.put(agentTask.getId(),
                                    Pair.of(agentTask, (Cancellable) new ScheduledFutureCancellable(scheduledFuture)));
                        }
                    } finally {
                        lock.unlock();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // cancel(true) on a running future arrives here as a CancellationException and
                    // is ignored. Any other failure is wrapped and thrown from the callback.
                    if (!(t instanceof CancellationException)) {
                        throw new RuntimeException("Unexpected onFailure() callback", t);
                    }
                }
            });
        } else { // use old school fixed delay Timer
            // Each task gets its own Timer thread named "task-" plus the id. The first run is
            // immediate, and later runs start one period after the previous one ends.
            Timer timer = new Timer("task-" + agentTask.getId());
            timer.schedule(new TaskWorkerTimerTask(agentTaskWorker), 0L, agentTask.getPeriod().toMilliseconds());
            scheduledTasks.put(agentTask.getId(), Pair.of(agentTask, (Cancellable) new TimerTaskCancellable(timer)));
        }
    }

    /**
     * Compares by identity, so a replacement that is equal but a new instance under the same id
     * still makes the old chain stop.
     */
    private boolean isScheduled(AgentTask agentTask) {
        Pair<AgentTask, Cancellable> entry = scheduledTasks.get(agentTask.getId());
        return entry != null && entry.getLeft() == agentTask;
    }

    private void unScheduleTasks(Set<String> taskIds) {
        AgentTask selfMonitoringTask = this.selfMonitoringTaskRef.get();

        // The ids are copied first because the caller may pass a live view of the map's key set,
        // which would change while entries are removed.
        for (String id : new HashSet<>(taskIds)) {

            if (selfMonitoringTask != null && selfMonitoringTask.getId().equals(id)) {
                continue; // avoid un-scheduling of the self-monitoring task
            }

            // Holding the id's lock means a callback cannot store a next-stage Cancellable between
            // this removal and the cancel.
            Lock lock = scheduleLock.get(id);
            lock.lock();

            try {
                Pair<AgentTask, Cancellable> entry = scheduledTasks.remove(id);
                //noinspection ConstantConditions
                assert entry != null;

                logger.info("Un-scheduled stale task: {}", entry.getLeft());
                entry.getRight().cancel(); // force task cancellation
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Shutdown order is the event-listed tasks first, then the watchdog, then the executors.
     * shutdown lets work that has already started finish, and the pending delays were cancelled
     * just before.
     */
    private void destroy() {
        unScheduleTasks(scheduledTasks.keySet());

        // unScheduleTasks skips the self-monitoring task, so its run is stopped here
        AgentTask selfMonitoringTask = this.selfMonitoringTaskRef.get();
        Pair<AgentTask, Cancellable> selfMonitoringEntry =
                selfMonitoringTask != null ? scheduledTasks.remove(selfMonitoringTask.getId()) : null;
        if (selfMonitoringEntry != null) {
            selfMonitoringEntry.getRight().cancel();
        }

        if (scheduleExecutorService != null) {
            scheduleExecutorService.shutdown();
        }

        if (executorService != null) {
            executorService.shutdown();
        }
    }

    /**
     * Cancels every held future with interruption, so a sensor read in progress gets interrupted.
     * Each call in this class passes one future.
     */
    private static class ScheduledFutureCancellable implements Cancellable {

        private final Future<?>[] futures;

        ScheduledFutureCancellable(Future<?>... futures) {
            this.futures = futures;
        }

        @Override
        public void cancel() {
            for (Future<?> f : futures) {
                f.cancel(true);
            }
        }
    }

    /**
     * Adapts a worker to the Timer API without changing what it does.
     */
    private static class TaskWorkerTimerTask extends TimerTask {
        private final AgentTaskWorker agentTaskWorker;

        TaskWorkerTimerTask(AgentTaskWorker agentTaskWorker) {
            this.agentTaskWorker = agentTaskWorker;
        }

        @Override
        public void run() {
            agentTaskWorker.run();
        }
    }

    /**
     * Cancelling the Timer ends its thread and every later run, while a run in progress completes.
     */
    private static class TimerTaskCancellable implements Cancellable {

        private final Timer timer;

        TimerTaskCancellable(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void cancel() {
            timer.cancel();
        }
    }

}

/*
 * Performs one sensor reading for a task and reports the outcome on the event bus. Readings become
 * a SensorReadingsEvent, a SensorException becomes a SensorErrorEvent, and any other exception is
 * only logged. Because run never lets an Exception escape, a pooled future completes normally and
 * the scheduler's callback goes on to plan the next run. One instance is reused for every run of a
 * task, keeping the same sensor.
 */
package net.ixrelia.saymon.agent.handler;

import com.google.common.base.MoreObjects;
import com.google.common.eventbus.EventBus;

import net.ixrelia.saymon.agent.event.SensorErrorEvent;
import net.ixrelia.saymon.agent.event.SensorReadingsEvent;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.task.AgentTask;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentTaskWorker implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(AgentTaskWorker.class);

    private final EventBus eventBus;
    private final AgentTask agentTask;
    private final Sensor sensor;

    public AgentTaskWorker(EventBus eventBus, AgentTask agentTask, Sensor sensor) {
        this.eventBus = eventBus;
        this.agentTask = agentTask;
        this.sensor = sensor;
    }

    @Override
    public void run() {
        try {
            logger.debug("Running agent task {}", agentTask);
            Object sensorReadings = sensor.getReadings();

            logger.debug("Successfully executed agent task, task={}, readings={}", agentTask, sensorReadings);

            eventBus.post(new SensorReadingsEvent(agentTask, sensorReadings));
        } catch (SensorException ex) {
            logger.error("Agent task failed, {}: {}", agentTask, ExceptionUtils.getRootCauseMessage(ex));
            eventBus.post(new SensorErrorEvent(agentTask, ex));
        } catch (Exception ex) {
            logger.error("Could not handle sensor data for agent task, {}", agentTask, ex);
        }
    }

    EventBus getEventBus() {
        return eventBus;
    }

    Sensor getSensor() {
        return sensor;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("eventBus", eventBus)
                .add("agentTask", agentTask)
                .add("sensor", sensor)
                .toString();
    }
}

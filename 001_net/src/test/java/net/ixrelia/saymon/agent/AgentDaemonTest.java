package net.ixrelia.saymon.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.handler.DefaultSensorTaskScheduler;
import net.ixrelia.saymon.agent.handler.SensorTaskResultPublisher;
import net.ixrelia.saymon.agent.handler.TaskResultHeaders;
import net.ixrelia.saymon.agent.localstorage.jsonfile.JsonFileLocalStorage;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTask;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The agent started as AgentDaemon starts it, against the server stand-in: registration, tasks
 * and service calls.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AgentDaemonTest {
    /**
     * Each await below gives up after this long.
     */
    private static final Duration timeout = Duration.ofSeconds(30);
    private final ListAppender<ILoggingEvent> log = new ListAppender<>();
    private ConfigurableApplicationContext agent;
    private Path pidFile;
    private String agentId;

    @BeforeAll
    void start() throws Exception {
        // The stored registration is removed so the agent registers anew, and the registration
        // test sees the exchange.
        Files.deleteIfExists(Path.of("storage", "registration.json"));
        pidFile = Files.createTempFile("agent", ".pid");
        // The agent writes its PID to this file, and the first test reads it back. The property is
        // cleared in stop.
        System.setProperty("SAYMON_AGENT_PID_FILE", pidFile.toString());
        // The appender is started and attached before the agent starts, so the startup line is
        // captured.
        log.start();
        ((Logger) LoggerFactory.getLogger(AgentDaemon.class)).addAppender(log);
        agent = AgentHarness.startAgent(Map.of("agent.id", "0"));
        agentId = agent.getBean(AgentIdDataSource.class).agentId();
        // The agent polls for its tasks once it is subscribed to its topics.
        AgentHarness.await("AGENT_GET_TASKS", l -> l.contains("{\"agentId\":\"" + agentId + "\"}"), timeout);
    }

    @AfterAll
    void stop() {
        System.clearProperty("SAYMON_AGENT_PID_FILE");
        agent.close();
    }

    @Test
    void startsWithPidFileBuildLineAndRegisteredAgentId() throws Exception {
        assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(pidFile));
        // The prefix carries the version number, so this check must follow a version change.
        assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("SAYMON Agent 4.0.0 ")));

        String request = AgentHarness.await("AGENT_REGISTRATION", l -> l.contains("\"agent-registration\""), timeout);
        // The second space-separated token of the request is its registration ID, which the
        // acknowledgement must echo.
        String registrationId = request.split(" ")[1];
        AgentHarness.await("AGENT_REGISTRATION", l -> l.contains(registrationId) && l.contains("agent-registration-ack"), timeout);
        // The ID is kept, so the next start does not register again.
        var stored = new JsonFileLocalStorage().getCollection("registration", String.class).get("agentId");
        assertEquals(agentId, stored.orElseThrow());
    }

    @Test
    void taskArrayIsScheduledWithWatchdogAndBadTasksBecomeErrors() throws Exception {
        // One array holds a valid ram task, an unknown type, a blank type and a cpu task with stat
        // operators. Each bad task must come back as an error reading under its own entity.
        AgentHarness.standIn().send("AGENT_TASKS_" + agentId, """
                [{"entityId":"arr-ram","entityType":"obj","type":"ram","period":60000,"payload":{}},
                 {"entityId":"arr-bad","entityType":"obj","type":"noSuchType","payload":{}},
                 {"entityId":"arr-blank","entityType":"obj","type":" ","payload":{}},
                 {"entityId":"arr-cpu","entityType":"obj","type":"cpu","period":60000,"payload":{},"statOperators":"avg"}]""");
        // Readings are keyed "entityType-entityId", here "obj-arr-ram". The trailing space keeps a
        // longer ID with the same start from matching.
        AgentHarness.await("AGENT_STAT", l -> l.contains("obj-arr-ram ") && l.contains("\"MEM\""), timeout);
        AgentHarness.await("AGENT_STAT_META", l -> l.contains("obj-arr-ram "), timeout);
        AgentHarness.await("AGENT_STAT_OPS", l -> l.contains("obj-arr-cpu "), timeout);
        AgentHarness.await("AGENT_STAT", l -> l.contains("obj-arr-bad ") && l.contains("noSuchType"), timeout);
        AgentHarness.await("AGENT_STAT", l -> l.contains("obj-arr-blank ") && l.contains("sensorError"), timeout);
        // The watchdog reading is published under the agent's own ID.
        AgentHarness.await("AGENT_STAT", l -> l.contains("obj-" + agentId + " ") && l.contains("agentWatchdog"), timeout);
    }

    /** At a 1 ms period a changed task runs as one chain, and a task taken off stays off. */
    @Test
    void changedOrRemovedTaskLeavesNoOldRunsBehind() throws Exception {
        // A counter is added for each sensor the factory creates, and each one counts that
        // sensor's runs.
        var sensors = new CopyOnWriteArrayList<AtomicLong>();
        var factory = new SensorFactory<Object>() {
            public Sensor createSensor(Object payload) {
                var runs = new AtomicLong();
                sensors.add(runs);
                return () -> runs.incrementAndGet();
            }

            public SensorTaskType getTaskType() {
                return SensorTaskType.ram;
            }
        };
        // Readings are dropped, so a run takes no broker round trip.
        var publisher = new SensorTaskResultPublisher(null, agent.getBean(AgentProperties.class), null) {
            @Override
            public void handleReadings(SensorTask task, Object readings, TaskResultHeaders headers) {
            }
        };
        // The same factory serves every task type.
        try (var scheduler = new DefaultSensorTaskScheduler(type -> factory, publisher)) {
            for (int i = 0; i < 30; i++) {
                sensors.clear();
                // The same task is sent with a 1 ms period and then with 2 ms, so the second
                // schedule call replaces a running task.
                scheduler.schedule(List.of(new SensorTask(SensorTaskType.ram, "fast", "obj", null, Duration.ofMillis(1), null, null)));
                Thread.sleep(3);
                scheduler.schedule(List.of(new SensorTask(SensorTaskType.ram, "fast", "obj", null, Duration.ofMillis(2), null, null)));
                Thread.sleep(20);
                // After the change, at most one sensor may still be counting; the replaced chain
                // must have stopped.
                assertTrue(runningSensors(sensors) <= 1);
                // An empty list takes every task off.
                scheduler.schedule(List.of());
                Thread.sleep(20);
                assertEquals(0, runningSensors(sensors));
                assertEquals(0, scheduler.getTasksNumber());
            }
        }
    }

    private static long runningSensors(List<AtomicLong> sensors) throws InterruptedException {
        var before = sensors.stream().map(AtomicLong::get).toList();
        // A sensor counts as running if its counter grows within 10 ms. At a 1–2 ms period, a live
        // sensor grows several times in that window.
        Thread.sleep(10);
        return IntStream.range(0, before.size()).filter(k -> sensors.get(k).get() > before.get(k)).count();
    }

    @Test
    void singleTaskRunsOnce() throws Exception {
        // A single task object, not an array, is sent.
        AgentHarness.standIn().send("AGENT_TASKS_" + agentId,
                "{\"entityId\":\"once-ram\",\"entityType\":\"obj\",\"type\":\"ram\",\"period\":1000,\"payload\":{}}");
        AgentHarness.await("AGENT_STAT", l -> l.contains("obj-once-ram "), timeout);
        // 2.5 s leaves room for two more 1000 ms periods, so a repeated run would be counted.
        Thread.sleep(2500);
        assertEquals(1, AgentHarness.count("AGENT_STAT", l -> l.contains("obj-once-ram ")));
    }

    @Test
    void serviceCallsAreAnswered() throws Exception {
        var events = "AGENT_EVENTS_" + agentId;
        AgentHarness.standIn().send(events, "{\"requestId\":\"s1\",\"service\":\"App.services\"}");
        AgentHarness.standIn().send(events, "{\"requestId\":\"s2\",\"service\":\"App.serviceInfo\",\"request\":\"App.services\"}");
        AgentHarness.standIn().send(events, "{\"requestId\":\"s3\",\"service\":\"No.such\"}");
        // s1 lists the registered services, s2 describes one of them, and s3 names an unknown
        // service and gets an error.
        AgentHarness.await("AGENT_EVENTS", l -> l.contains("\"s1\"") && l.contains("[\"App.serviceInfo\",\"App.services\"]"), timeout);
        AgentHarness.await("AGENT_EVENTS", l -> l.contains("\"s2\"") && l.contains("\"response\":{\"type\":\"array\""), timeout);
        AgentHarness.await("AGENT_EVENTS", l -> l.contains("\"s3\"") && l.contains("IS NOT registered"), timeout);
    }
}

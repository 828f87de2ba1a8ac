package net.ixrelia.saymon.agent.sensor;

import java.util.List;

import net.ixrelia.saymon.agent.backend.message.SensorTaskNotification;
import net.ixrelia.saymon.agent.os.DefaultOperatingSystemResolver;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.task.SensorRegistry;
import net.ixrelia.saymon.agent.task.SensorTask;
import net.ixrelia.saymon.agent.util.JsonUtils;

import oshi.SystemInfo;

/**
 * Test helper: runs a task the way the scheduler does, from the server's JSON through
 * SensorTask.from, its validation and the SensorRegistry to the factory's sensor.
 */
public final class SensorTestSupport {
    /**
     * One runtime for every test, resolved for the host running them.
     */
    public static final OSRuntime osRuntime = new OSRuntime(new SystemInfo(), new DefaultOperatingSystemResolver().resolve());

    private SensorTestSupport() {
    }

    /**
     * The task of one notification, e.g. {"entityId":"e","entityType":"obj","type":"ram","payload":{}}.
     * An invalid task fails with its validation message.
     */
    public static SensorTask task(String notificationJson) {
        // Parsed as the notification the server sends, then turned into a task, as the scheduler
        // does.
        var task = SensorTask.from(JsonUtils.from(notificationJson, SensorTaskNotification.class));
        var validation = task.validate();
        if (!validation.isOk()) {
            throw new IllegalArgumentException(validation.getErrorMessage());
        }
        return task;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Sensor sensor(String notificationJson, SensorFactory<?>... factories) {
        var task = task(notificationJson);
        // The registry holds only the factories given. Raw types, because each factory's payload
        // type depends on the task.
        SensorFactory factory = new SensorRegistry(List.of(factories)).from(task.type());
        return factory.createSensor(task.payload());
    }

    public static Object read(String notificationJson, SensorFactory<?>... factories) throws SensorException {
        // A failed reading surfaces as SensorException to the test.
        return sensor(notificationJson, factories).getReadings();
    }
}

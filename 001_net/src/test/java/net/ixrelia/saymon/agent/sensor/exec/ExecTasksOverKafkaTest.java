package net.ixrelia.saymon.agent.sensor.exec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Map;

import net.ixrelia.saymon.agent.AgentHarness;
import net.ixrelia.saymon.agent.config.GlobalRuntime;

import org.junit.jupiter.api.Test;

/** Single tasks from the server stand-in; readings and error results come back on AGENT_STAT. */
class ExecTasksOverKafkaTest {

    @Test
    void execReadingAndWmiRefusalReachTheServer() throws Exception {
        var timeout = Duration.ofSeconds(30);
        GlobalRuntime.ensureScriptDirectory();
        try (var agent = AgentHarness.startAgent(Map.of("agent.id", "exec41"))) {
            AgentHarness.await("AGENT_GET_TASKS", l -> l.contains("{\"agentId\":\"exec41\"}"), timeout);
            AgentHarness.standIn().send("AGENT_TASKS_exec41",
                    "{\"entityId\":\"kx1\",\"entityType\":\"obj\",\"type\":\"exec\",\"payload\":{\"script\":\"echo $SAYMON_ENTITY_ID\"}}");
            AgentHarness.standIn().send("AGENT_TASKS_exec41",
                    "{\"entityId\":\"kw1\",\"entityType\":\"obj\",\"type\":\"wmi\",\"payload\":{\"className\":\"Win32_OperatingSystem\"}}");
            AgentHarness.await("AGENT_STAT_META", l -> l.contains(" obj-kx1 ") && l.contains("\"exitCode\":{"), timeout);
            String exec = AgentHarness.await("AGENT_STAT", l -> l.contains(" obj-kx1 "), timeout);
            assertTrue(exec.contains("\"payload\":{\"exitCode\":0,\"stdout\":\"kx1\\n\",\"stderr\":\"\"}"), exec);
            // WMI refuses on a non-Windows OS when the sensor is created
            String wmi = AgentHarness.await("AGENT_STAT", l -> l.contains(" obj-kw1 "), timeout);
            assertTrue(wmi.contains("\"message\":\"WMI sensor is not capable on current OS\""), wmi);
        }
    }
}

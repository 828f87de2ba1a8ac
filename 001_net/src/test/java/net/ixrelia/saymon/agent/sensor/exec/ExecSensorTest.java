package net.ixrelia.saymon.agent.sensor.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.profesorfalken.jpowershell.PowerShellNotAvailableException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.config.GlobalRuntime;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorTestSupport;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecSensorTest {

    private static final ExecSensorFactory factory = factory(Map.of());

    @BeforeAll
    static void scriptDirectory() throws Exception {
        GlobalRuntime.ensureScriptDirectory();
    }

    private static ExecSensorFactory factory(Map<String, String> settings) {
        var properties = new HashMap<>(settings);
        properties.put("server.host", "127.0.0.1");
        return new ExecSensorFactory(new AgentProperties(properties, null, null, null), SensorTestSupport.osRuntime);
    }

    private static String exec(String payload) {
        return "{\"entityId\":\"e1\",\"entityType\":\"obj\",\"type\":\"exec\",\"payload\":" + payload + "}";
    }

    private static ExecSensorReading read(String payload) {
        return (ExecSensorReading) SensorTestSupport.read(exec(payload), factory);
    }

    /** Arguments reach the process as given; env lines, the entity id and workDir are set. */
    @Test
    void runsExecutableWithArgumentsEnvAndWorkDir(@TempDir Path dir) {
        var sensor = SensorTestSupport.sensor(exec("""
                {"executableName":"/bin/sh","executableArguments":["-c","echo \\"$1|$B64|$EMPTY|$SAYMON_ENTITY_ID|$(pwd)\\"; echo e >&2; exit 3","sh","a  b"],
                 "env":"B64=YWJj==\\r\\nEMPTY=","workDir":"%s"}""".formatted(dir)), factory);
        assertTrue(sensor.getResultMetadata().isPresent());
        assertEquals(new ExecSensorReading(3, "a  b|YWJj==||e1|" + dir + "\n", "e\n"), sensor.getReadings());
    }

    /** A shebang wins over scriptInterpreter, which wins over the default /bin/bash. */
    @Test
    void choosesTheScriptInterpreter() {
        assertEquals("echo\n", read("{\"script\":\"#!  /bin/cat\\necho\",\"scriptInterpreter\":\"/bin/sh\"}").stdout());
        assertEquals("echo ${BASH_VERSION:+bash}\n", read("{\"script\":\"echo ${BASH_VERSION:+bash}\",\"scriptInterpreter\":\"/bin/cat\"}").stdout());
        assertEquals("bash\n", read("{\"script\":\"echo ${BASH_VERSION:+bash}\"}").stdout());
        assertThrows(SensorException.class, () -> read("{\"script\":\"echo\",\"scriptInterpreter\":\"/no/such/shell\"}"));
    }

    /** "Aa" and "BB" have the same String hash code; each script still runs its own text. */
    @Test
    void scriptsWithTheSameHashCodeRunTheirOwnText() {
        assertEquals("Aa\n", read("{\"script\":\"echo Aa\"}").stdout());
        assertEquals("BB\n", read("{\"script\":\"echo BB\"}").stdout());
    }

    @Test
    void scriptsOffRefusesScriptsButRunsExecutables() {
        var off = factory(Map.of("agent.scriptsEnabled", "false"));
        var e = assertThrows(SensorException.class, () -> SensorTestSupport.read(exec("{\"script\":\"echo x\"}"), off));
        assertEquals("Scripting is disabled on this agent.", e.getMessage());
        assertEquals(0, ((ExecSensorReading) SensorTestSupport.read(exec("{\"executableName\":\"/bin/true\"}"), off)).exitCode());
    }

    /** The watchdog stops the process after the timeout in seconds. */
    @Test
    void timeoutKillsTheProcess() {
        long start = System.nanoTime();
        assertEquals(143, read("{\"executableName\":\"/bin/sleep\",\"executableArguments\":[\"10\"],\"timeout\":1}").exitCode());
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
    }

    @Test
    void powerShellInterpreterGoesThroughJPowerShell() {
        assumeTrue(SensorTestSupport.osRuntime.operatingSystem().isUnix());
        var e = assertThrows(SensorException.class, () -> read("{\"script\":\"Get-Date\",\"scriptInterpreter\":\"/no/such/pwsh\"}"));
        assertTrue(ExceptionUtils.indexOfThrowable(e, PowerShellNotAvailableException.class) >= 0);
    }

    /** OVal checks: exactly one of executableName and script, a positive timeout. */
    @Test
    void rejectsInvalidRequests() {
        for (String payload : new String[]{"{}", "{\"executableName\":\"/bin/true\",\"script\":\"true\"}",
                "{\"executableName\":\" \"}", "{\"executableName\":\"/bin/true\",\"timeout\":0}"}) {
            assertThrows(IllegalArgumentException.class, () -> SensorTestSupport.task(exec(payload)), payload);
        }
    }

    /** One KEY=VALUE per line; the value is everything after the first '=', trimmed. */
    @Test
    void parsesEnvLines() {
        assertEquals(Map.of("A", "1", "B", "x=y==", "C", ""), Utils.createEnvMapFromNDString(" A = 1 \r\n\nB=x=y==\nC="));
        assertThrows(IllegalArgumentException.class, () -> Utils.createEnvMapFromNDString("A=1\nNOVALUE"));
    }
}

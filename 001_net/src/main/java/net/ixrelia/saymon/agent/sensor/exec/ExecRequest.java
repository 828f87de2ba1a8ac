/*
 * Common view of an exec sensor request: what to run, how to interpret it, with which arguments
 * and environment, and the timeout.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.util.List;
import java.util.Map;

import net.ixrelia.saymon.agent.task.SensorRequest;

public interface ExecRequest extends SensorRequest {
    String script();
    String scriptInterpreter();
    String executableName();
    List<String> arguments();
    Map<String, String> env();
    long timeout();
}

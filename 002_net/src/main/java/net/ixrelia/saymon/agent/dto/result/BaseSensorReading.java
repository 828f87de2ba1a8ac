/*
 * Empty marker interface implemented by the CPU and memory reading classes.
 */
package net.ixrelia.saymon.agent.dto.result;

public interface BaseSensorReading {
}

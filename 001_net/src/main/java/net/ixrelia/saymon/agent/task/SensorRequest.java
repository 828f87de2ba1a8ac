/*
 * Marker type for a sensor task's payload, validated together with the task.
 */
package net.ixrelia.saymon.agent.task;

public interface SensorRequest {
}

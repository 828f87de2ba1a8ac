/*
 * Marker type for the per-type settings a task carries; it declares no methods.
 */
package net.ixrelia.saymon.agent.task;

public interface TaskPayload {
}

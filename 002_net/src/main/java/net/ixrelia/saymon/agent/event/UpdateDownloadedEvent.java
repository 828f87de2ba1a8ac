/*
 * Has no fields, so only its type distinguishes this event.
 */
package net.ixrelia.saymon.agent.event;

public class UpdateDownloadedEvent {
}

/*
 * Marker type: Spring beans implementing it are injected into ServiceRegistryImpl and registered.
 */
package net.ixrelia.saymon.agent.api;

public interface RemoteService {
}

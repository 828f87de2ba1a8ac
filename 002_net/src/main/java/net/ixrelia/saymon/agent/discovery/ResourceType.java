/*
 * Kinds of resource a discovery can report; payloads carry the constant's name.
 */
package net.ixrelia.saymon.agent.discovery;

public enum ResourceType {
	NETWORK_HOST
}

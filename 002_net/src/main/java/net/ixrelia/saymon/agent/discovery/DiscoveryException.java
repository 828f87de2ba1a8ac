/*
 * Checked wrapper for failures while setting up a discovery run.
 */
package net.ixrelia.saymon.agent.discovery;

public class DiscoveryException extends Exception {
	public DiscoveryException(Throwable cause) {
		super(cause);
	}
}

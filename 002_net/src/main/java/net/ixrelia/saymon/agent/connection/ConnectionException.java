/*
 * Checked exception that wraps the cause of a failed connection operation.
 */
package net.ixrelia.saymon.agent.connection;

public class ConnectionException extends Exception {
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}

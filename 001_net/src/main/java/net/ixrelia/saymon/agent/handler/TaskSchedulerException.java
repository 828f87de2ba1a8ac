/*
 * Unchecked exception built from either a wrapped cause or a text message.
 */
package net.ixrelia.saymon.agent.handler;

public class TaskSchedulerException extends RuntimeException {
    public TaskSchedulerException(Throwable cause) {
        super(cause);
    }

    public TaskSchedulerException(String message) {
        super(message);
    }
}

/*
 * Exception for a failed command run, optionally with its exit code; ("ping failed", 2) gives the
 * message "ping failed, exit code: 2", and the other constructors leave the code null.
 */
package net.ixrelia.saymon.agent.os;

import org.jetbrains.annotations.Nullable;

public class CommandExecutionException extends Exception {

    private final Integer exitCode;

    public CommandExecutionException(Exception ex) {
        super(ex);
        exitCode = null;
    }

    public CommandExecutionException(String msg) {
        super(msg);
        exitCode = null;
    }

    public CommandExecutionException(String msg, int exitCode) {
        super(msg + ", exit code: " + exitCode);
        this.exitCode = exitCode;
    }

    @Nullable
    public Integer getExitCode() {
        return exitCode;
    }
}
